package com.jalvobex.settings.helper;

/**
 * One catalog category row of the filter settings: id, image count, new images and whether it is
 * ticked.
 */
public class Filter {

	private final int id;
	private final int count;
	private final int countNew;
	private final String name;
	private boolean selected;

	public Filter(int id, int count, int countNew, String name, boolean selected) {
		this.id = id;
		this.count = count;
		this.countNew = countNew;
		this.name = name;
		this.selected = selected;
	}

	public int getId() {
		return id;
	}

	public int getCount() {
		return count;
	}

	public int getCountNew() {
		return countNew;
	}

	public String getName() {
		return name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void toggleChecked() {
		selected = !selected;
	}
}
