/*
 * Carries an error flag together with a message and its type.
 */
package com.sydarix.app.data.models

data class Status(val isError:Boolean, val message:String, val type:String)
