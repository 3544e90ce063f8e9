package com.renrato.type;

/**
 * A card scene (template) offered when creating a card.
 */
public class ScenenTypeInfo {

	/**
	 * Shown in the "create %s card" item.
	 */
	private String name;

	/**
	 * URL of the card background.
	 */
	private String image;

	/**
	 * Matches IdentityInfo.domain, e.g. friend.
	 */
	private String template;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}
}
