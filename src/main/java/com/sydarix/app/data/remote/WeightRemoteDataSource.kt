/*
 * Declares an empty WeightRemoteDataSource class with no members.
 */
package com.sydarix.app.data.remote

class WeightRemoteDataSource
