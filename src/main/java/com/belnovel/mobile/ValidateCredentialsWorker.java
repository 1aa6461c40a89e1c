/*
 * WorkManager job that checks the stored user's access token with the credentials service and
 * turns the HTTP outcome into a work result. With no stored user it succeeds at once. Network
 * errors and 5xx answers ask WorkManager to retry, a 401 ends the session before failing, and any
 * other non-2xx status fails.
 */
package com.belnovel.mobile;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.belnovel.common.BelnovelLog;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class ValidateCredentialsWorker extends Worker {

    private final AppComponent appComponent;
    private final Session session;

    /**
     * WorkManager's default factory creates workers through this two-argument constructor.
     * BelnovelMobile must already be initialized.
     */
    public ValidateCredentialsWorker(Context context, WorkerParameters parameters) {
        this(context, parameters, BelnovelMobile.getInstance(context).getAppComponent(), Session.getInstance());
    }

    ValidateCredentialsWorker(Context context, WorkerParameters workerParams, AppComponent appComponent, Session instance) {
        super(context, workerParams);
        this.appComponent = appComponent;
        session = instance;
    }

    @Override
    public ListenableWorker.Result doWork() {
        final User storedUser = appComponent.getUserStorage().getStoredUser();
        if (storedUser == null) {
            return ListenableWorker.Result.success();
        }
        // The access token is passed both as its own argument and inside the AuthorizedRequest
        // body.
        Call<ResponseBody> call = appComponent.getValidationService().validate(storedUser.getOrganizationID(), storedUser.getBelnovelUserID(), storedUser.getAccessToken(), new AuthorizedRequest(storedUser.getAccessToken()));
        try {
            // execute() blocks, which is allowed because Worker.doWork runs on a background
            // thread.
            Response<ResponseBody> response = call.execute();
            if (response.isSuccessful()) {
                return ListenableWorker.Result.success();
            } else {
                if (response.code() >= 500) {
                    return ListenableWorker.Result.retry();
                }
                if (response.code() == 401) {
                    BelnovelLog.i("Invalid credentials. Ending User Session");
                    // Ending the session here matches how SessionImpl reacts to a 401 on a record
                    // upload.
                    session.endSession();
                }
                return ListenableWorker.Result.failure();
            }
        } catch (IOException ex) {
            BelnovelLog.e(ex);
            BelnovelLog.i("Retrying");
            return ListenableWorker.Result.retry();
        }
    }
}
