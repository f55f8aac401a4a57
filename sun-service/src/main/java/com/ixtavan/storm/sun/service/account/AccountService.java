package com.ixtavan.storm.sun.service.account;

/**
 * Resolves account names by id. Callers must handle null.
 */
public interface AccountService {
    
    /**
     * 
     * @param accountId
     * @return accountName or null if accountId is null or find no account
     */
    String getAccountNameById(Integer accountId);
}
