package com.valravik.domain;

/**
 * 地区 (省/市); parentId 0 marks a province.
 */
public class Address implements Comparable<Address> {

	private int addressId;

	private String name;

	private int parentId;

	private int sort;

	public Address() {
	}

	public int getAddressId() {
		return addressId;
	}

	public void setAddressId(int addressId) {
		this.addressId = addressId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	/**
	 * Sort arrives as text; null, blank or non-numeric input gives 0, and " 12 " gives 12.
	 */
	public void setSort(String sort) {
		try {
			this.sort = Integer.parseInt(sort.trim());
		} catch (RuntimeException e) {
			this.sort = 0;
		}
	}

	/**
	 * A city (it has a parent) ends the choice.
	 */
	public boolean isLast() {
		return parentId != 0;
	}

	/**
	 * The name, as SearchActivity's drop-down lists show it.
	 */
	@Override
	public String toString() {
		return name;
	}

	/**
	 * The id-0 entry first, then by sort; equal sorts keep their order.
	 */
	@Override
	public int compareTo(Address another) {
		// When exactly one side has id 0, that side comes first, so id 0 with sort 9 still
		// precedes id 5 with sort 1.
		if ((addressId == 0) != (another.addressId == 0)) {
			return addressId == 0 ? -1 : 1;
		}
		// Compared, not subtracted, so extreme sort values cannot overflow.
		return sort < another.sort ? -1 : (sort == another.sort ? 0 : 1);
	}
}
