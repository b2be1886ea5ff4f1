package com.valravik.dao.domain;

import com.valravik.dao.annotation.NeedStore;

import java.io.Serializable;

/**
 * Base of every stored class; Storer reads and writes the id through getId/setId declared here.
 */
public class DomainObject implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored in column id; every subclass inherits it.
	 */
	@NeedStore(name = "id")
	protected Integer id;

	public DomainObject() {
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * Not yet saved: no id, or the 0 an empty session holds.
	 */
	public boolean isNew() {
		return id == null || id == 0;
	}

	@Override
	public DomainObject clone() {
		// Shallow copy: fields that refer to objects are shared with the original.
		try {
			return (DomainObject) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen, as the class implements Cloneable; wrapped so callers need not handle
			// a checked exception.
			throw new RuntimeException(e);
		}
	}
}
