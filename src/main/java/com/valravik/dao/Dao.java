/*
 * Declares save, lookup, update and delete operations on DomainObject instances, with lookup and
 * delete by id and class.
 */
package com.valravik.dao;

import com.valravik.dao.domain.DomainObject;

public interface Dao {

	public boolean save(DomainObject object);

	public DomainObject findById(int objectId, Class<? extends DomainObject> clazz);

	public void delete(int objectId, Class<? extends DomainObject> clazz);
	
	public void delete(DomainObject object);
	
	public void update(DomainObject object);
}
