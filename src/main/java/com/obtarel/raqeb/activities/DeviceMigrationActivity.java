/*
 * Lists the locally stored tanks, lets the user tick the ones to move, and sends their ids to the
 * server in a migration request. onCreate fills migrationList through prepareDataForList. The move
 * button runs checkAndUpdateOnServer, which joins the ticked ids and hands them to
 * updateDevicesOnServer; that method fetches a timestamp first, then makes the migration call, and
 * on success opens TanksListActivity and closes this task's activities. The skip button only
 * finishes, and the request's subscription is kept so that onDestroy can cancel it.
 */
package com.obtarel.raqeb.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.obtarel.raqeb.ErrorTypes;
import com.obtarel.raqeb.R;
import com.obtarel.raqeb.adapters.MigrationAdapter;
import com.obtarel.raqeb.misc.DialogUtils;
import com.obtarel.raqeb.misc.MyLogger;
import com.obtarel.raqeb.misc.User;
import com.obtarel.raqeb.model.DevicesModel;
import com.obtarel.raqeb.model.MessageResponsePojoModel;
import com.obtarel.raqeb.rest.TimeAndTokenHelper;
import com.obtarel.raqeb.rest.services.DevicesService;
import com.obtarel.raqeb.rest.services.Params;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Activity used to select devices and migrate them on the server
 */
public class DeviceMigrationActivity extends BaseActivity implements View.OnClickListener {

  private RecyclerView recyclerView;
  private Button skipButton;
  private Button moveButton;
  private MigrationAdapter mAdapter;
  /**
   * The same list instance is given to the adapter, so items added here appear once
   * notifyDataSetChanged is called.
   */
  private List<DevicesModel> migrationList = new ArrayList<>();
  /**
   * Holds the latest migration request; a second move click replaces the reference, and only the
   * latest request is cancelled in onDestroy.
   */
  private Subscription migrationSubscription;
  /**
   * Created in onCreate and passed into the migration request parameters.
   */
  private User user;
  private String TAG = "DeviceMigrationActivity";

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_migration);

    setSupportActionBar((Toolbar) findViewById(R.id.activityMigrationToolbar));

    recyclerView = (RecyclerView) findViewById(R.id.activityMigrationRecyclerView);
    skipButton = (Button) findViewById(R.id.activityMigrationSkipBtn);
    moveButton = (Button) findViewById(R.id.activityMigrationMoveBtn);

    mAdapter = new MigrationAdapter(migrationList);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    recyclerView.setAdapter(mAdapter);
    // Auto-measure lets the list's height follow its items, which matches setHasFixedSize(false)
    // below.
    recyclerView.getLayoutManager().setAutoMeasureEnabled(true);
    recyclerView.setNestedScrollingEnabled(false);
    recyclerView.setHasFixedSize(false);
    moveButton.setOnClickListener(this);
    skipButton.setOnClickListener(this);
    user = new User(this);

    prepareDataForList();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Unsubscribing stops a pending migration from calling back into a destroyed activity.
    if (migrationSubscription != null && !migrationSubscription.isUnsubscribed()) {
      migrationSubscription.unsubscribe();
    }
  }



  private void prepareDataForList() {
    // Observable.from over a list emits synchronously on the calling thread, so the list is filled
    // before onCreate returns; the adapter is refreshed after each item.
    Observable.from(DevicesModel.getAllTanks())
        .forEach(devicesModel -> {
          migrationList.add(devicesModel);
          mAdapter.notifyDataSetChanged();
        });
  }

  @Override
  public void onClick(View v) {

    if (v == moveButton) {
      checkAndUpdateOnServer();
    } else if (v == skipButton) {
      finish();
    }

  }

  // checks which devices are selected on the list and then adds to the server
  private void checkAndUpdateOnServer() {
    // Builds a comma-separated id string from the ticked rows; for example, ticked ids 7 and 9
    // give "7,9,", and the trailing comma is then cut to "7,9".
    String deviceIdsToUpdate = "";
    for (DevicesModel devicesModel : migrationList) {
      if (devicesModel.isChecked()) {
        deviceIdsToUpdate += devicesModel.getDeviceId() + ",";
      }
    }


    // The guard is needed because substring(0, -1) on an empty string would throw; with nothing
    // ticked, the string stays empty and the error dialog is shown instead.
    if (!deviceIdsToUpdate.isEmpty()) {
      deviceIdsToUpdate = deviceIdsToUpdate.substring(0, deviceIdsToUpdate.length() - 1);
    }

    if (TextUtils.isEmpty(deviceIdsToUpdate)) {
      DialogUtils.showErrorDialog(this, getString(R.string.error), getString(R.string.select_migration_error_message), ContextCompat.getColor(this, R.color.red), android.R.drawable.ic_dialog_alert);
    } else {
      updateDevicesOnServer(deviceIdsToUpdate);
    }

  }

  // Updates the devices on backend server
  private void updateDevicesOnServer(final String devices) {
    // The timestamp observable runs first, and its value s goes into the request parameters. Any
    // exception while building the request is wrapped and rethrown, so it reaches onError instead
    // of crashing the stream.
    migrationSubscription = TimeAndTokenHelper.getTimestampObservable()
        .flatMap(new Func1<String, Observable<Response<MessageResponsePojoModel>>>() {
          @Override
          public Observable<Response<MessageResponsePojoModel>> call(String s) {
            try {
              return DevicesService.getInstance().getDeviceMigrationObservable(Params.Devices.migrateDevices(user, devices, s));
            } catch (Exception e) {
              throw Exceptions.propagate(new RuntimeException("While returning observable", e));
            }
          }
        })
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<Response<MessageResponsePojoModel>>() {
          @Override
          public void onCompleted() {
            Log.d(TAG, "OnCompleted()");
          }

          // Failures in the timestamp step, in building the request or in the network call land
          // here and show a try-again dialog without an HTTP code.
          @Override
          public void onError(Throwable e) {
            Log.d(TAG, "onError()", e);
            Log.d(TAG, String.valueOf(e.getMessage()));
            DialogUtils.showErrorDialog(DeviceMigrationActivity.this, ErrorTypes.TRY_AGAIN);

          }

          // A successful response shows a toast, opens TanksListActivity and finishes every
          // activity with this one's affinity, so Back does not return here. Any other status is
          // logged and shown with its HTTP code.
          @Override
          public void onNext(Response<MessageResponsePojoModel> response) {
            if (response.isSuccessful()) {
              Log.d(TAG, "Devices migrated successfully");
              Toast.makeText(DeviceMigrationActivity.this, getString(R.string.device_migration_success), Toast.LENGTH_SHORT).show();
              startActivity(new Intent(DeviceMigrationActivity.this, TanksListActivity.class));
              ActivityCompat.finishAffinity(DeviceMigrationActivity.this);
            } else {
              MyLogger.logRetrofitError(TAG, response);
              DialogUtils.showErrorDialog(DeviceMigrationActivity.this, ErrorTypes.TRY_AGAIN, response.code());
            }

          }
        });
  }

}
