package com.solvito.tiku.live.vod;

import java.io.Serializable;

/** A recording download as broadcast to the screens. */
public class VodDownEntity implements Serializable {
	/**
	 * The class is Serializable, so an entity can travel whole as one Intent extra.
	 */
	public String getDownloadId;
	public int getnStatus;
	public String getVodSubject;
	public int getnPercent;
	public long getnLength;
}
