/*
 * Serializable holder for a single public website string.
 */
package com.obnetix.bpm.tools.push;

import java.io.Serializable;

/**
 * 推送实体类
 *
 */
public class PushWebsite implements Serializable {

	private static final long serialVersionUID = -3407247611185874207L;

	public String website ;
}
