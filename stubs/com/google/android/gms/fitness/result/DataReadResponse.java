// Stand-in for Google Fit (play-services-fitness is not served here and its data lives in Google's
// service): part of a small working replacement that keeps data points in memory in FitnessStore.
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;

import java.util.List;

public final class DataReadResponse {
    private final Status status;
    private final List<DataSet> dataSets;
    private final List<Bucket> buckets;

    public DataReadResponse(Status status, List<DataSet> dataSets, List<Bucket> buckets) {
        this.status = status;
        this.dataSets = dataSets;
        this.buckets = buckets;
    }

    public Status getStatus() {
        return status;
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }

    public List<Bucket> getBuckets() {
        return buckets;
    }
}
