/*
 * Supplies string items by index, their count, and a maximum length.
 */
package com.prideren.client.views.wheelview;

public interface WheelAdapter {
	public String getItem(int index);

	public int getMaximumLength();
	public int getItemsCount();

}
