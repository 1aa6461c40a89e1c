/*
 * Shows a live preview of the front camera with CameraX. Once the view is created, the fragment
 * keeps the PreviewView and asks for the process-wide camera provider. When that future completes
 * on the main thread, it binds a Preview use case for the front lens to this fragment's lifecycle.
 * Failures to get the provider or to find a front camera are logged and leave the preview empty.
 */
package com.selbevan.videolobby.video_lobby.ui.main;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.common.util.concurrent.ListenableFuture;
import com.selbevan.videolobby.video_lobby.R;

import java.util.concurrent.ExecutionException;

public class LocalCameraPreviewFragment extends Fragment {

    private final String TAG = LocalCameraPreviewFragment.class.getSimpleName();
    PreviewView previewView;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;

    public LocalCameraPreviewFragment() {
        // Required empty public constructor
    }

    /**
     * Returns a new fragment that has an empty argument Bundle.
     */
    public static LocalCameraPreviewFragment newInstance(String param1, String param2) {
        LocalCameraPreviewFragment fragment = new LocalCameraPreviewFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    void bindPreview(ProcessCameraProvider  cameraProvider) {
        Preview preview = new Preview.Builder()
                .build();

        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
                .build();

        // Frames go to the surface of the PreviewView taken in onViewCreated, so previewView must
        // be set before this runs.
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // Binding to the fragment lets CameraX open the camera while the fragment is started and
        // close it when it stops, with no manual release.
        cameraProvider.bindToLifecycle(this, cameraSelector, preview);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_local_carema_preview, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        previewView = view.findViewById(R.id.previewView);
        cameraProviderFuture = ProcessCameraProvider.getInstance(requireActivity());

        // previewView is assigned before this listener is added. The listener runs on the main
        // executor, and get() does not block there because the future has already completed.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                bindPreview(cameraProvider);
            } catch (ExecutionException | InterruptedException | IllegalArgumentException e) {
                // IllegalArgumentException: the device has no camera that the selector asks for.
                Log.e(TAG, "onViewCreated" + e.getLocalizedMessage());
            }
        }, ContextCompat.getMainExecutor(requireActivity()));
    }
}
