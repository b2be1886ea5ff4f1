/*
 * Declares the data access reached through AppFactory.getAppDao: looking up an address, its child
 * addresses or occupations by id, saving or updating any DomainObject, and finding a payment for
 * an account, a contact user and a where value.
 */
package com.valravik.factory;

import com.valravik.dao.domain.DomainObject;
import com.valravik.domain.Account;
import com.valravik.domain.Address;
import com.valravik.domain.Occupation;
import com.valravik.pay.Payment;

import java.util.ArrayList;

public interface AppDao {

    /**
     * 通过地区id获取地区信息
     *
     * @param addressId
     */
    public Address getAddressByAddressId(int addressId);

    /**
     * 根据上级地区ID查找下级地区列表
     *
     * @param parentId
     */
    public ArrayList<Address> getAddressesByParentId(int parentId);

    /**
     * 根据职业ID查询职业数据
     *
     * @param occupationId
     */
    public Occupation getOccupationByOccupationId(int occupationId);

    /**
     * 获取所有职业数据
     */
    public ArrayList<Occupation> getAllOccupations();

    /**
     * 储存对象
     *
     * @param domainObject
     */
    public boolean save(DomainObject domainObject);

    /**
     * 更新对象
     *
     * @param domainObject
     */
    public void update(DomainObject domainObject);

    /**
     * In AppDaoImpl the account is read only when where is not "002".
     */
    public Payment findPayment(Account account, int contactUserId, String where);
}
