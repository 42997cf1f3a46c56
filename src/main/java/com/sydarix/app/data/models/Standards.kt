/*
 * Holds a list of float values tagged by id, category and type.
 */
package com.sydarix.app.data.models

data class Standards(val id:String, val category:String,
                     val type:String, val values:List<Float>)
