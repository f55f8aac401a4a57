/*
 * Looks up an account row by primary key through the injected mapper and returns its account
 * field, or null when the id is null or no matching row is found.
 */
package com.ixtavan.storm.sun.service.account;

import com.ixtavan.storm.sun.dal.po.AmAccountPo;
import com.ixtavan.storm.sun.dal.um.mapper.AmAccountPoMapper;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class AccountServiceImpl implements AccountService {

    @Resource
    private AmAccountPoMapper accountPoMapper;

    @Override
    public String getAccountNameById(Integer accountId) {
        if (accountId == null) {
            return null;
        }

        AmAccountPo accountPo = accountPoMapper.selectByPrimaryKey(accountId);
        if (accountPo != null) {
            return accountPo.getAccount();
        }
        return null;
    }

}
