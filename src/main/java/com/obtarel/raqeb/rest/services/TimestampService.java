/*
 * Declares the unauthenticated timestamp endpoint, which returns a plain Call, and builds its
 * proxy with the Rx adapter each time an instance is created.
 */
package com.obtarel.raqeb.rest.services;

import com.obtarel.raqeb.pojo.TimestampPojoModel;
import com.obtarel.raqeb.rest.ServiceGenerator;

import retrofit2.Call;
import retrofit2.http.GET;

public class TimestampService {
    public static final String TIMESTAMP = "v1/timestamp";
    private TimestampWebService timestampWebServices = ServiceGenerator.createServiceForRx(TimestampWebService.class, false);

    public interface TimestampWebService {
        @GET(TIMESTAMP)
        Call<TimestampPojoModel> timestamp();
    }
}
