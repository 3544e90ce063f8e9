/*
 * Plain stand-in for ShareSDK, written for this project from its caller
 * com.renrato.android.card.listener.ShareListener. The share platforms are hosted services that are
 * not rebuilt here, so nothing is sent anywhere.
 * A share platform, known by its name, and the parameters of one share.
 */
package cn.sharesdk.framework;

public class Platform {

	private final String name;

	public Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * What one share sends: filled from the OnekeyShare panel, then open to its
	 * ShareContentCustomizeCallback.
	 */
	public static class ShareParams {

		private String title;
		private String titleUrl;
		private String text;
		private String comment;
		private String url;
		private String site;
		private String siteUrl;
		private String imagePath;

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setTitleUrl(String titleUrl) {
			this.titleUrl = titleUrl;
		}

		public void setComment(String comment) {
			this.comment = comment;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void setSite(String site) {
			this.site = site;
		}

		public void setSiteUrl(String siteUrl) {
			this.siteUrl = siteUrl;
		}

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}
	}
}
