package com.prideren.client.blu.weight;

import java.util.Date;

/**
 * Pairs a content string with a Date; both stay null until assigned.
 */
public class Receive {
	public String content;
	public Date date;
}
