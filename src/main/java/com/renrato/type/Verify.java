/*
 * Holds one property tag string, set and read through plain accessors.
 */
package com.renrato.type;

/*
	验证模型
*/
public class Verify {

	private String propertyTag;
	
	public String getPropertyTag() {
		return propertyTag;
	}

	public void setPropertyTag(String propertyTag) {
		this.propertyTag = propertyTag;
	}

}
