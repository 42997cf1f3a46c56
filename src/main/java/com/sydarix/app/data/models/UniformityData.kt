/*
 * Pairs a date string with a data string, both of them mutable.
 */
package com.sydarix.app.data.models

data class UniformityData(var date:String, var data:String)
