/*
 * Shows a three-column grid of goal logos fetched from the server and lets the user pick one,
 * clear the current one, or supply an image from the gallery or camera. The choice is handed back
 * through local broadcasts. onCreateView builds the views, the service and the disposable
 * container, then starts the logo request. goalsObserver writes the result into the goals list
 * that the adapter shares. Picking or clearing a logo sends a broadcast and pops this fragment,
 * while custom images go through ImagePickHelper via permission requests and activity results,
 * with pendingPop deferring the pop to onResume.
 */
package com.renretia.smartbuddy.goal.edit;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.adapter.GoalIconAdapter;
import com.renretia.smartbuddy.adapter.OnItemClickListener;
import com.renretia.smartbuddy.childaccess.MessageDialog;
import com.renretia.smartbuddy.childfragment.ChildAwareFragment;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.ApiError;
import com.renretia.smartbuddy.model.child.goal.GoalLogo;
import com.renretia.smartbuddy.model.child.goal.GoalLogoList;
import com.renretia.smartbuddy.service.ApiClientFactory;
import com.renretia.smartbuddy.service.SmartBuddyApi;
import com.renretia.smartbuddy.utils.AnalyticsTracker;
import com.renretia.smartbuddy.utils.CommonUtils;
import com.renretia.smartbuddy.utils.ImagePickHelper;
import com.renretia.smartbuddy.utils.PrefsStore;
import com.renretia.smartbuddy.utils.analytics.PageName;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import retrofit2.Response;

public class AddGoalLogoFragment extends ChildAwareFragment implements View.OnClickListener {

    // ---------------------------------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------------------------------
    private View rootView;

    private SmartBuddyApi goalService;
    /**
     * Receives the request's subscription through goalsObserver.onSubscribe. onStop clears it,
     * which cancels an unfinished request but leaves the container reusable, and onDestroy
     * disposes it for good.
     */
    private CompositeDisposable disposables;

    /**
     * Backing list shared with goalIconAdapter. It is refilled in place and the adapter notified,
     * so the adapter's reference stays valid and click positions index straight into it.
     */
    private ArrayList<GoalLogo> goals;
    private GoalIconAdapter goalIconAdapter;

    /**
     * Set from ImagePickHelper's result in onActivityResult; when true, onResume pops this
     * fragment once and resets the flag.
     */
    private boolean pendingPop;
    private ProgressDialog progressDialog;
    /**
     * Output location for camera captures, created just before launching the camera or returned by
     * ImagePickHelper after a permission result, then passed back to the helper in
     * onActivityResult.
     */
    private Uri imageUri;

    private Observer<Response<GoalLogoList>> goalsObserver = new Observer<Response<GoalLogoList>>() {
        @Override
        public void onSubscribe(Disposable d) {
            disposables.add(d);
        }

        @Override
        public void onNext(Response<GoalLogoList> response) {
            // The progress dialog is hidden first, whatever the outcome. Even an HTTP 200 is
            // checked against an ApiError read from the headers: code 0 replaces the list with the
            // body's logos, and any other code is shown in a dialog. A null response, or headers
            // yielding no ApiError, does nothing more; a null body leaves the list unchanged.
            showProgress(false);

            if (response != null) {
                if (response.code() == 200) {
                    ApiError apiError = ApiError.fromResponse(response.headers());
                    if (apiError != null) {
                        if (apiError.getErrorCode() == 0) {
                            if (response.body() != null) {
                                goals.clear();
                                goals.addAll(response.body().getLogos());
                                goalIconAdapter.notifyDataSetChanged();
                            }
                        } else {
                            MessageDialog.newInstance(apiError.getErrorCode(), getString(R.string.error), apiError.getErrorMessage())
                                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                        }
                    }
                } else {
                    // Non-200 responses show a dialog whose message is formatted with the HTTP
                    // status code, for example 503.
                    MessageDialog.newInstance(getString(R.string.error), getString(R.string.service_temporarily_unavailable, response.code()))
                            .show(getFragmentManager(), MessageDialog.class.getSimpleName());
                }
            }
        }

        @Override
        public void onError(Throwable e) {
            showProgress(false);

            // SocketTimeoutException is a subclass of IOException, so it must be tested before the
            // IOException branch, or timeouts would get the generic connection message.
            if (e instanceof SocketTimeoutException)
                MessageDialog.newInstance(9199191, R.string.error, R.string.network_not_available)
                        .show(getFragmentManager(), MessageDialog.class.getSimpleName());
            else if (e instanceof ConnectException || e instanceof UnknownHostException || e instanceof IOException)
                MessageDialog.newInstance(R.string.error, R.string.connection_error).show(getFragmentManager(), MessageDialog.class.getSimpleName());
            else
                MessageDialog.newInstance(getString(R.string.error), e.getMessage()).show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }

        @Override
        public void onComplete() {

        }
    };

    // ---------------------------------------------------------------------------------------------
    // Life cycle
    // ---------------------------------------------------------------------------------------------
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.getInstance().trackPage(PageName.goals_add_picture, null, getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_adding_goal_logo, container, false);
        initViews();

        // Must run after initViews, because goalsObserver adds its subscription to the disposables
        // that initViews creates.
        loadGoalIcons();

        return rootView;
    }

    private void initViews() {
        goalService = ApiClientFactory.createService(SmartBuddyApi.class);
        disposables = new CompositeDisposable();

        ((TextView) rootView.findViewById(R.id.txt_title)).setText(getString(R.string.add_goal));

        rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        rootView.findViewById(R.id.img_add_logo).setOnClickListener(this);

        RecyclerView rcvGoalLogo = (RecyclerView) rootView.findViewById(R.id.rcv_icon_goal);
        // Three logos per row.
        rcvGoalLogo.setLayoutManager(new GridLayoutManager(getActivity(), 3));

        goals = new ArrayList<>();
        goalIconAdapter = new GoalIconAdapter(goals, getActivity());
        // Broadcasts the tapped logo's link under the extra key, then pops this fragment; the
        // adapter position indexes the goals list.
        goalIconAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent("com.nets.smartbuddy.args.ARG_LOGO_GOAL");
                GoalLogo goal = goals.get(position);
                intent.putExtra("com.nets.smartbuddy.actions.ACTION_LOGO_GOAL_STRING", goal.getLink());
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                getFragmentManager().popBackStack();
            }
        });
        rcvGoalLogo.setAdapter(goalIconAdapter);
    }

    @Override
    public void onChildSelected(Child child) {
        // When another child is selected, goal screens are told to refresh with the delay flag
        // set. The back stack is then popped down to the GoalFragment entry; flag 0 keeps that
        // entry itself on the stack.
        super.onChildSelected(child);

        Intent intent = new Intent("com.nets.smartbuddy.actions.ACTION_GOAL_UPDATES");
        intent.putExtra("com.renretia.smartbuddy.args.ARG_IS_DELAY", true);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

        getFragmentManager().popBackStack(GoalFragment.class.getSimpleName(), 0);
    }

    public void showProgress(boolean show) {
        // A new dialog is created and shown only if none is showing, so repeated calls don't stack
        // dialogs; hiding drops the reference so the next show starts fresh.
        if (show) {  //show progress bar...
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } else if (progressDialog != null) {    //Hide progress bar
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back: {
                getFragmentManager().popBackStack();
            }
            break;

            case R.id.img_add_logo: {
                AnalyticsTracker.getInstance().trackButtonClick(PageName.sb_btnSetCustomImage, null, getActivity());
                showImageSourceDialog();
            }
            break;
        }
    }

    private void loadGoalIcons() {
        // Without a network no request is made, only an error dialog appears, and the grid stays
        // empty. Otherwise the stored token goes with the request, the work runs on the io
        // scheduler, and results arrive on the main thread, where the observer touches views.
        if (CommonUtils.isNetworkAvailable(getActivity())) {
            showProgress(true);
            goalService.getGoalIcons(PrefsStore.getInstance(getActivity()).getXToken())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(goalsObserver);
        } else {
            MessageDialog.newInstance(getString(R.string.error), getResources().getString(R.string.connection_error))
                    .show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    public void showImageSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_change_image, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null)
            dialog.getWindow().setGravity(Gravity.CENTER);

        view.findViewById(R.id.btn_clear_current_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Clear current goal icon
                Intent intent = new Intent("com.nets.smartbuddy.args.ARG_LOGO_GOAL");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                getFragmentManager().popBackStack();
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.btn_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Without the permission, it is requested on API 23 and above and this click ends
                // without opening the picker. The request code 101 later reaches
                // ImagePickHelper.onPermissionResult.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= 23)
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // Request code 1 marks a gallery pick and the camera uses 0; both results reach
                // ImagePickHelper through onActivityResult.
                startActivityForResult(intent, 1);
            }
        });

        view.findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= 23)
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
                    return;
                }

                imageUri = ImagePickHelper.createOutputUri(getActivity());
                // If the helper cannot create an output Uri, the camera is not launched.
                if (imageUri != null) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(intent, 0);
                }
            }
        });

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The pop is deferred to here rather than done in onActivityResult, which is delivered
        // before the fragment resumes.
        if (pendingPop) {
            getFragmentManager().popBackStack();
            pendingPop = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ImagePickHelper receives the codes, the data and the camera imageUri; its boolean result
        // decides whether onResume pops this screen.
        pendingPop = ImagePickHelper.onActivityResult(resultCode, requestCode, data, this, null, imageUri);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is interrupted. Each request here asks for a
        // single permission, so only the first result matters.
        if (grantResults.length > 0)
            imageUri = ImagePickHelper.onPermissionResult(requestCode, grantResults[0], this);
    }

    @Override
    public void onDestroy() {
        // dispose, unlike clear, leaves the container unusable: anything added later is disposed
        // at once.
        disposables.dispose();
        showProgress(false);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        disposables.clear();
        showProgress(false);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Reports back to the target fragment with code 1405 and RESULT_OK, with no data, each
        // time this view is destroyed. Whoever shows this screen must have set a target fragment.
        getTargetFragment().onActivityResult(1405, Activity.RESULT_OK, null);
    }
}
