/*
 * Contract for farms and their employees, looked up by user or farm id. Single-farm operations
 * report through FarmCallback, lists through FarmListCallback, and employees through the shared
 * DataLoadCallback. Both farm callbacks report failure as a message string.
 */
package com.sydarix.app.data

import com.sydarix.app.data.models.ActivityLog
import com.sydarix.app.data.models.Employee
import com.sydarix.app.data.models.Farm

interface FarmDataSource {

    interface FarmCallback {
        fun onLoad(farm: Farm)
        fun onFail(message: String)
    }

    interface FarmListCallback {
        fun onLoad(farms: List<Farm>)
        fun onFail(message: String)
    }

    fun getFarms(userId: String, callbacks: FarmListCallback)

    fun getEmployees(farmId: String, callback: BaseDataSource.DataLoadCallback<Employee>)

    fun createFarm(farm: Farm, callBack: FarmCallback)

    /**
     * Employee changes answer through FarmCallback, so on success they deliver a Farm rather than
     * the Employee.
     */
    fun addEmployee(employee: Employee, callback: FarmCallback)

    fun removeEmployee(employee: Employee, callback: FarmCallback)

    fun getFarm(id: String, callback: FarmCallback)

    fun updateFarm(farm: Farm, callBack: FarmCallback)

    fun deleteFarm(farm: Farm, callBack: FarmCallback)

    fun log(log: ActivityLog)

    fun setCurrency(id: String, currency: String, callback: FarmCallback)

    fun observeFarms(callback: FarmListCallback, vararg referenceIds: String)

    fun refresh()
}
