// Stand-in for the smart-home gateway platform's API: the project only holds this type.
package com.huawei.smarthome.api.user;

public interface IUserService {
}
