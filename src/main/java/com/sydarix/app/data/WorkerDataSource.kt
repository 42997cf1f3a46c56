/*
 * Declares an empty interface, so implementing it adds no members.
 */
package com.sydarix.app.data

interface WorkerDataSource
