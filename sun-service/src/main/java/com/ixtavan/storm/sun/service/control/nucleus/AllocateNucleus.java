/*
 * Declares allocation of one device, or of n devices, for an AllocateRequest; both methods may
 * throw CustomException.
 */
package com.ixtavan.storm.sun.service.control.nucleus;

import com.ixtavan.storm.sun.api.common.exception.CustomException;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;

import java.util.List;

public interface AllocateNucleus {

    StormSunDevicePo allocate(AllocateRequest request) throws CustomException;

    List<StormSunDevicePo> allocate(int n, AllocateRequest request) throws CustomException;

}
