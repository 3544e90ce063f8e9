package com.renrato.type;

import java.util.List;

/**
 * One page of CircleParticipatedInfo.
 */
public class CircleParticipatedPageInfo {

	/**
	 * Total number of matching items, compared with the rows already shown.
	 */
	private int allPageCount;

	private List<CircleParticipatedInfo> circleParticipatedInfos;

	public int getAllPageCount() {
		return allPageCount;
	}

	public void setAllPageCount(int allPageCount) {
		this.allPageCount = allPageCount;
	}

	public List<CircleParticipatedInfo> getCircleParticipatedInfos() {
		return circleParticipatedInfos;
	}

	public void setCircleParticipatedInfos(List<CircleParticipatedInfo> circleParticipatedInfos) {
		this.circleParticipatedInfos = circleParticipatedInfos;
	}
}
