/*
 * Camera preview and recording view that sends camera frames through a GL renderer hosted in a
 * GLSurfaceView. Once the renderer reports its SurfaceTexture, a delayed task opens the camera and
 * starts the preview into that texture. Each new frame requests a render, and each rendered frame
 * is encoded while the recorder is recording, or captured as a still when a snapshot is pending.
 * Filter choices become arrays of filter ids, with the beautify filter added as a second entry
 * when beauty is on and preview-frame delivery is off. Camera changes share a busy flag and
 * main-looper tasks: busy is cleared by the next frame, and the tasks are dropped when the
 * recorder is released.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.rd.lib.utils.BitmapUtils;
import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.FileUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.api.IRecorderTextureCallBack;
import com.rd.recorder.api.RecorderCore;
import com.rd.recorder.config.VideoConfig;
import com.rd.recorder.widget.GLSurfaceView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 与录制相关的camera组件
 *
 */
class CameraTextureView extends CameraBaseView implements SurfaceTexture.OnFrameAvailableListener,
        Camera.PreviewCallback,  GL2Renderer.RendererHost {

	/**
	 * Points the renderer's lookup at the path and selects filter id 256, the same id
	 * setAlienMasks gives an existing left mask file.
	 */
	public void setFilterPath(String path){
        outputPath = path;
		renderer.setLookupPath(path);
		setFilterId("256");
	}

    /**
     * Log tag used by switchCamera.
     */
    final String TAG = "CameraCoderTextureView";
	private GL2Renderer renderer;
	private GLSurfaceView glView;

	/**
	 * The GL view gets false when savePath is empty or not absolute (does not start with "/"), and
	 * true otherwise; the renderer receives savePath as it is.
	 */
	public CameraTextureView(Context context, String savePath) {
		super(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		if (TextUtils.isEmpty(savePath)
				|| !savePath.startsWith("/")) {
			this.glView = new GLSurfaceView(context, false);
		} else {
			this.glView = new GLSurfaceView(context, true);
		}
		renderer = new GL2Renderer(this, savePath);
		this.glView.setRenderer(renderer);

		this.addView(glView, params);
	}

	/**
	 * Keeps the data on this view and also hands it to the renderer.
	 */
	@Override
	public void setCustomData(ICustomData data) {
		customData = data;
		renderer.setCustomData(customData);
	}

	@Override
	protected void onInit() {

	}

	/**
	 * Set true by onPreviewStart and written by setPreviewing; isPaused returns this value.
	 */
	boolean recording = false;

	/**
	 * Recycles the face bitmap once, unless it was already recycled, and drops the reference, so
	 * calling this again does nothing.
	 */
	@Override
	public void releaseFaceResources() {
		if (faceBitmap != null) {
			if (!faceBitmap.isRecycled())
				faceBitmap.recycle();
			faceBitmap = null;
		}
	}

    @Override
	public InputStream openFilterStream(String fileName) throws IOException {
		InputStream inputStream = null;
		if (fileName.startsWith("filter")) {
			inputStream = getResources().getAssets().open(fileName);
		} else if (fileName.startsWith("asset://")) {
			if (fileName.startsWith("asset:///"))
				fileName = fileName.replace("asset:///", "");
			else
				fileName = fileName.replace("asset://", "");
			inputStream = getResources().getAssets().open(fileName);
		} else {
			inputStream = new FileInputStream(fileName);
		}

		return inputStream;
	}

	@Override
	public Map<String, String> getFilterMap() {
		return RecorderManager.getInstance().getFilterMap();
	}

	/**
	 * Lists the assets under the "filter" folder.
	 */
	@Override
    public String[] getFilterPaths() throws IOException {
        return getResources().getAssets().list("filter");
    }

	/**
	 * Each pending refreshTask and previewPreparedRunnable is removed before being posted again,
	 * so only one of each is queued. The refresh runs after 50 ms. previewPreparedRunnable runs
	 * after 300 ms, or sooner when onDrawStart sees the first frame.
	 */
	@Override
	protected void onPreviewStart() {
		releaseFaceResources();
		resetZoom();

		recording = true;

		handler.removeCallbacks(refreshTask);
		handler.postDelayed(refreshTask, 50);

		handler.removeCallbacks(previewPreparedRunnable);
		handler.postDelayed(previewPreparedRunnable, 300);
	}

	/**
	 * Resizes the renderer and reapplies the display rotation to the camera, once the preview has
	 * started.
	 */
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			refreshRendererSize();
            updateDisplayOrientation();
		}
	};

	/**
	 * Uses the view's own queue and the inherited refreshRunnable, not refreshTask.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		postDelayed(refreshRunnable, 50);
	}

	/**
	 * Runs after the base configuration so that the front-facing flag, the orientation, the
	 * renderer size and the preview buffer size all come from the new record parameters.
	 */
	@Override
	protected void configureRecorder() {
		super.configureRecorder();
		VideoConfig videoConfig = getRecordParams();
		// 更新显示方向
		renderer.setFrontFacing(videoConfig.isFrontCamera());
		refreshCamera();
        allocatePreviewBuffer();
	}

	@Override
	public void onRefresh() {
		if (renderer != null) {
			renderer.markCameraTargetDirty();
		}
	}

	/**
	 * Width and height are swapped when the display is turned a quarter turn. For a 720x1280
	 * config at rotation 90 (90 % 180 is 90), the result is 1280x720; at 0 or 180 it stays
	 * 720x1280.
	 */
	@Override
	public RecorderManager.RecordSize getRecordSize() {
		RecorderManager.RecordSize recordSize;
		VideoConfig videoConfig = getRecordParams();
		if (getDisplayRotation() % 180 != 0)
			recordSize = new RecorderManager.RecordSize(videoConfig.getVideoHeight(),
					videoConfig.getVideoWidth());
		else
			recordSize = new RecorderManager.RecordSize(videoConfig.getVideoWidth(),
					videoConfig.getVideoHeight());
		return recordSize;
	}

	@Override
	public IRecorderTextureCallBack getCallback() {
		return RecorderManager.getInstance().getTextureCallback();
	}

	@Override
	public Object getLock() {
		return recorder.lock;
	}

	@Override
	public boolean isReleased() {
		return released;
	}

	@Override
	public int getMirrorMode() {
		return RecorderManager.getInstance().getBeautifyLevel();
	}

	@Override
	public float[] getMaskMatrix() {
		return RecorderManager.getInstance().maskMatrix;
	}

	@Override
	public Bitmap getFaceBitmap() {
		return this.faceBitmap;
	}

    public void refreshCamera() {
		updateDisplayOrientation();
		refreshDisplay();
		refreshRendererSize();
		setCameraParameters();
	}

	public void refreshRendererSize() {
		renderer.updateSize();
	}

	@Override
	protected boolean isPrepared() {
		return recordingStarted;
	}

	/**
	 * Returns a sorted copy in ascending numeric order, so "10" comes after "9". The registered
	 * list is left as it is, and the result is null when nothing is registered.
	 */
	@Override
	public List<String> getSupportedEffects() {
		if (filterPaths != null) {
			List<String> list = new ArrayList<>();
			list.addAll(filterPaths);
			Collections.sort(list, new NumericStringComparator(false));
			return list;
		}
		return null;
	}

    /**
     * Creates the task once and reuses it. It calls onResume after 300 ms unless onStartRecording
     * removes it first.
     */
    @Override
    public void onPreviewStarted() {
        if (delayedStartTask == null) {
            delayedStartTask = new Runnable() {
                @Override
                public void run() {
                    onResume();
                }
            };
        }

		handler.postDelayed(delayedStartTask, 300);
    }

    @Override
	public void onDrawStart() {
		// The first drawn frame runs previewPreparedRunnable at once and drops the refresh that is
		// no longer needed.
		handler.removeCallbacks(refreshTask);
		handler.removeCallbacks(previewPreparedRunnable);
		handler.post(previewPreparedRunnable);
    }

    /**
     * When restartPreview has a restart pending, the first completed draw runs restartTask at once
     * instead of waiting out its 500 ms delay. The removal stops the delayed copy from running a
     * second time.
     */
    @Override
    public void onDrawEnd() {
        if (restartPending) {
            restartPending = false;
            handler.removeCallbacks(restartTask);
            handler.post(restartTask);
        }
    }

    @Override
    public RdMediaPlayer[] getMediaPlayers() {
        return RecorderManager.getInstance().getMediaPlayers();
    }

    @Override
	public int getDisplayRotation() {
        return super.getDisplayRotation();
	}

	/**
	 * Any queued restart is dropped and released is reset before the main looper releases the
	 * recorder.
	 */
	@Override
	public void onRendererReleased(GL2Renderer renderer) {
		handler.removeCallbacks(restartTask);
		released = false;
		// MSG_RESTART is handled on the main looper and releases the preview there. The encoder is
		// torn down on the current thread right away.
		handler.obtainMessage(MSG_RESTART).sendToTarget();
		recorder.uninitializeTransmit();
	}

	@Override
	public RectF getCameraTarget() {
		return RecorderManager.getInstance().cameraTarget;
	}

	@Override
	public float getCameraTargetOffset() {
		return RecorderManager.getInstance().cameraTargetOffset;
	}

	/**
	 * Cancels the delayed onResume and drops the task, so onPreviewStarted creates a new one next
	 * time.
	 */
	@Override
	public void onStartRecording() {
        if (delayedStartTask != null) {
            handler.removeCallbacks(delayedStartTask);
            delayedStartTask = null;
        }
	}

    private Runnable delayedStartTask = null;

    /**
     * The first call creates the list with the base ids "0" to "4". With isNew the list is reset
     * to those base ids. In both cases the index is then appended, so registerFilter(7, true)
     * gives ["0","1","2","3","4","7"]. Duplicates are not checked, so calling registerFilter(7,
     * false) again adds a second "7".
     */
    @Override
	public List<String> registerFilter(int index, boolean isNew) {
		if (filterPaths == null) {
			filterPaths = new ArrayList<String>();
			clearFilters();
		} else if (isNew) {
			filterPaths.clear();
			clearFilters();
		}
		filterPaths.add(index + "");
		return filterPaths;
	}

    /**
     * Appends the base ids "0" to "4", creating the list if needed. Entries already in the list
     * stay, so callers that want only the base ids clear the list first.
     */
    @Override
    public void clearFilters() {
        if (filterPaths == null)
            filterPaths = new ArrayList<>();
            
        filterPaths.add("0");
        filterPaths.add("1");
        filterPaths.add("2");
        filterPaths.add("3");
        filterPaths.add("4");
    }

	private ArrayList<String> filterPaths;

	/**
	 * A null or empty id is ignored. An id that does not parse as an int is caught and becomes 0,
	 * so "abc" selects filter 0.
	 */
	@Override
	public void setFilterId(String id) {
		if (!TextUtils.isEmpty(id)) {
			int filterId = 0;
			try {
				filterId = Integer.parseInt(id);
			} catch (Exception e) {
			}

			int[] masks = null;
			// With beauty on and preview-frame delivery off, the beautify filter is appended as a
			// second mask entry. setTransitionFilters, setAlienMasks and setBeautify do the same.
			if (RecorderManager.getInstance().isBeautifyEnabled()
                    && !RecorderManager.getInstance().previewFrameEnabled) {
				masks = new int[] { filterId,
                        RecorderCore.BASE_FILTER_ID_BEAUTIFY };
			} else {
				masks = new int[] { filterId };
			}
			if (renderer != null) {
				renderer.setFilterIds(masks);
			}
		}
	}

	/**
	 * Nothing changes unless both ids are zero or more. offsetX is passed to the renderer
	 * unchanged and sets where the two sides meet.
	 */
	public void setTransitionFilters(int leftId, int rightId,
			double offsetX) {
		if (leftId >= 0 && rightId >= 0) {
			int[] leftMasks = null;
			int[] rightMasks = null;
			if (RecorderManager.getInstance().isBeautifyEnabled()
					&& !RecorderManager.getInstance().previewFrameEnabled) {
				leftMasks = new int[] { leftId,
						RecorderCore.BASE_FILTER_ID_BEAUTIFY };
				rightMasks = new int[] { rightId,
						RecorderCore.BASE_FILTER_ID_BEAUTIFY };
			} else {
				leftMasks = new int[] { leftId };
				rightMasks = new int[] { rightId };
			}

			if (renderer != null) {
				renderer.setFilters(leftMasks, rightMasks,
						offsetX);
			}
		}
	}

	/**
	 * A side gets its own id (256 left, 257 right) only when its path is non-empty and the file
	 * exists; otherwise it gets 0. The paths themselves are passed on either way.
	 */
	public void setAlienMasks(String leftMaskPath, String rightMaskPath,
			double offsetX) {
		int leftId = 256;
		if (TextUtils.isEmpty(leftMaskPath) || !FileUtils.isExist(leftMaskPath))
			leftId = 0;
		int[] leftMasks = null;
		if (RecorderManager.getInstance().isBeautifyEnabled()
				&& !RecorderManager.getInstance().previewFrameEnabled)
			leftMasks = new int[] {
					leftId,
					RecorderCore.BASE_FILTER_ID_BEAUTIFY };
		else
			leftMasks = new int[] { leftId };

		int rightId = 257;
		if (TextUtils.isEmpty(rightMaskPath) || !FileUtils.isExist(rightMaskPath))
			rightId = 0;

		int[] rightMasks = null;
		if (RecorderManager.getInstance().isBeautifyEnabled()
				&& !RecorderManager.getInstance().previewFrameEnabled) {
			rightMasks = new int[] {
					rightId,
					RecorderCore.BASE_FILTER_ID_BEAUTIFY };
		} else {
			rightMasks = new int[] { rightId };
		}

		if (renderer != null) {
			renderer.setFiltersAndLookup(leftMaskPath, leftMasks, rightMaskPath,
					rightMasks, offsetX);
		}

	}

	/**
	 * The renderer is released and dropped. From then on, methods that check renderer for null do
	 * nothing. The filter list and preview buffer are also dropped, so registerFilter starts again
	 * from the base ids.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (renderer != null) {
			renderer.release();
			renderer = null;
		}

		if (filterPaths != null) {
			filterPaths.clear();
			filterPaths = null;
		}
		previewBuffer = null;
	}

	private PreviewStartTask previewStartTask;
	/**
	 * True from the time the SurfaceTexture is created until releaseRecorder. A queued
	 * PreviewStartTask checks it before opening the camera.
	 */
	private boolean viewPrepared = false;

	/**
	 * Attaches the camera output to the renderer's SurfaceTexture.
	 */
	@Override
	protected void startPreview() throws IOException {
		camera.setPreviewTexture(renderer.getSurfaceTexture());
	}

	@Override
	public void onDrawSkipped() {
	}

	/**
	 * Recording is possible only while a camera is open.
	 */
	@Override
	protected boolean isRecordSupported() {
		return camera != null;
	}

	@Override
	protected void onStopRecording() {
		RecorderManager.getInstance().onRecordEnd();
	}

	/**
	 * Drops the view tasks still queued for the closed preview.
	 */
	private void resetViews() {
		handler.removeCallbacks(refreshTask);
		handler.removeCallbacks(previewPreparedRunnable);
		busy = false;
		restartPending = false;
	}

    /**
     * Stores the rotation in displayOrientation as well, because mirrorBitmap reads that field for
     * snapshots.
     */
    public void updateDisplayOrientation() {
        if (camera != null) {
            displayOrientation = getDisplayRotation();
            camera.setDisplayOrientation(displayOrientation);
        }
    }

	/**
	 * Opens the camera and starts the preview into the given texture, on the view's queue after
	 * the 100 ms delay set in onSurfaceTextureCreated.
	 */
	private class PreviewStartTask implements Runnable {
        SurfaceTexture surfaceTexture;
        public PreviewStartTask (SurfaceTexture surfaceTexture) {
            this.surfaceTexture = surfaceTexture;
        }

        @Override
        public void run() {

            // viewPrepared is checked again because releaseRecorder may clear it during the 100 ms
            // delay. A preview must not start on a closed view.
            if (viewPrepared) {
                openCamera();
                if (camera != null) {
                    // The frame listener is attached before the preview starts, so the first frame
                    // already triggers a render.
                    surfaceTexture.setOnFrameAvailableListener(CameraTextureView.this);
                    try {
                        allocatePreviewBuffer();
                        // The camera delivers preview callbacks only into a queued buffer, so one
                        // is allocated and queued before the callback is set.
                        camera.addCallbackBuffer(previewBuffer);
                        camera.setPreviewCallbackWithBuffer(CameraTextureView.this);
                        camera.setPreviewTexture(surfaceTexture);
                        displayOrientation = getDisplayRotation();
                        camera.setDisplayOrientation(displayOrientation);
                        camera.startPreview();
                        previewing = true;
                        onPreviewStart();
                        faceHandler.post(startFaceRunnable);
                        RecorderManager.getInstance().notifyInfo(1,
                                "打开预览成功");

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LogUtil.e(RecorderManager.getInstance().TAG,
                                "onSetCameraTexture->-2-msg:->"
                                        + ex.getMessage() + "------viewPrepared:"
                                        + viewPrepared);
                        // A failure is reported only while the view is still prepared. A release
                        // during setup then tears down without an error report, and onPause runs
                        // either way.
                        if (viewPrepared) {
                            RecorderManager.getInstance().reportCameraError(getContext(),
                                    0, new RecorderStateException(-2, ex.getMessage()));
                        }

                        onPause();
                    }
                }
            }
            // Cleared on every path, so resetPreviewState only has a pending task to remove while
            // it has not run yet.
            previewStartTask = null;
        }
    }

	@Override
	public boolean isBeautifyEnabled() {
		return RecorderManager.getInstance().isBeautifyEnabled();
	}

	@Override
	public void onRendererStateChanged(GL2Renderer renderer, int textureId) {
		this.glView.setTextureId(textureId);
	}

	@Override
	public VideoConfig getPreviewSize() {
		return getRecordParams();
	}

	@Override
	public void setPreviewing(boolean previewing) {
		this.recording = previewing;
	}

	@Override
	public boolean isPaused() {
		return this.recording;
	}

	/**
	 * Texture id -1 is passed to the recorder, together with the renderer's EGL context and the
	 * hardware-encode setting. The camera is opened 100 ms later by a PreviewStartTask, on this
	 * view's queue rather than on handler.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onSurfaceTextureCreated(GL2Renderer renderer, SurfaceTexture surface,
			EGLContext context, int textureId) {
        viewPrepared = true;
		recorder.setTextureId(-1);
		recorder.enableHWEncode(RecorderManager.getInstance().getConfig()
				.isEnableHW());
		recorder.setSharedContext(context);
        
        previewStartTask = new PreviewStartTask(surface);
        postDelayed(previewStartTask, 100);
	}

    /**
     * Cancels the delayed onResume and any preview start not yet run, both of which sit on the
     * view's queue, then posts stopRecord to the main handler.
     */
    private void resetPreviewState() {
        onStartRecording();
        if (previewStartTask != null) {
            removeCallbacks(previewStartTask);
            previewStartTask = null;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                stopRecord();
            }
        });
    }

	/**
	 * viewPrepared is cleared first, so a PreviewStartTask that is already running or queued does
	 * not start a preview on the closed camera.
	 */
	@Override
	public void releaseRecorder() {
        viewPrepared = false;
        resetPreviewState();
        
		closeCamera();
		resetViews();
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // busy is set by reopenPreview, restartPreview and switchCamera and cleared here, by the
        // first frame that arrives afterwards, or by a switch that fails. Until then those three
        // calls return at once.
        if (busy) {
            renderer.setPaused(true);
            busy = false;
        }

        glView.requestRender();
	}

	final int MSG_RESTART = 566;
	/**
	 * Bound to the main looper, so MSG_RESTART from onRendererReleased releases the recorder on
	 * the main thread, whatever thread sent it.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESTART:
				releaseRecorder();
				break;
			}
		}
	};

	// ---------------------save frame-------------------
    private FrameCapture frameSaver;
	/**
	 * Set 300 ms after prepareSnapshot, and cleared by the next rendered frame, which takes the
	 * capture.
	 */
	private boolean snapshotPending = false;

	/**
	 * Runs only while a photo is being taken and is ready. The capture itself happens in
	 * onFrameRendered, on the GL side, once snapshotPending is set.
	 */
	@Override
	protected void prepareSnapshot() {
		if (isTakingPhoto() && isPhotoReady()) {
			frameSaver = new FrameCapture(getPhotoPath(), rotationOffset,
					new FrameCapture.Callback() {
						@Override
						public void onCaptured(Bitmap bitmap) {
							boolean saved = false;
							if (bitmap != null) {
								Bitmap mirroredBitmap = mirrorBitmap(bitmap);
								// mirrorBitmap can return its input unchanged, so the source is
								// recycled only when a new bitmap was made.
								if (bitmap != mirroredBitmap) {
									bitmap.recycle();
								}
								bitmap = mirroredBitmap;
								saved = saveSnapshot(
										bitmap,
										frameSaver.getOrientation(),
										frameSaver.getPath());
								// The success broadcast (1, path) or, when the file could not be
								// saved, the failure broadcast (-1, null) is sent once per request,
								// because photoState.taking is cleared.
								if (photoState.taking) {
									getContext()
											.sendBroadcast(
                                                    RecorderBroadcast
															.snapshotIntent(
																	saved ? 1 : -1,
																	saved ? frameSaver
																			.getPath() : null));
									photoState.taking = false;
								}
							} else {
								if (photoState.taking) {
									getContext().sendBroadcast(
                                            RecorderBroadcast.snapshotIntent(-1, null));
									photoState.taking = false;
								}
							}
							// The quality goes back to 80 after every capture, whether it
							// succeeded or failed.
							photoState.photoQuality = 80;
						}
					});
			postDelayed(new Runnable() {
				@Override
				public void run() {
					snapshotPending = true;
				}
			}, 300);
		}
	}

	/**
	 * A frame is encoded only while the recorder is both running and recording.
	 */
	@Override
	public void onFrameRendered(GL2Renderer renderer,
			EGLContext eglContext, SurfaceTexture surfaceTexture,
			RenderFrame render) {
		if (recorder.isRunning()) {
			if (recorder.isRecording()) {

				// check surface timestamp
				long surfaceTimestamp = surfaceTexture.getTimestamp();
				// A SurfaceTexture timestamp of 0 is replaced with System.nanoTime(), which uses
				// the same nanosecond unit, so the encoder always gets a non-zero time.
				if (surfaceTimestamp == 0) {
					surfaceTimestamp = System.nanoTime();
				}

				recorder.encodeFrame(surfaceTimestamp, render);
			}
		}
		// The flag is cleared before capturing, so each request captures exactly one frame. The
		// capture needs an open camera and a prepared FrameCapture.
		if (snapshotPending) {
			snapshotPending = false;
			if (camera != null) {
				mirrored = this.renderer.frontFacing;
				if (frameSaver != null) {
					frameSaver.capture(
							eglContext,
							this.renderer.getTextureId(),
							this.renderer.width, this.renderer.height, photoState.mirrored,
							photoState.photoQuality, render);
				}
			}
		}
	}

	/**
	 * Set from the renderer's front-facing state just before a capture, and read by mirrorBitmap.
	 */
	private boolean mirrored = false;
	
	/**
	 * Picks a flip for the camera facing, displayOrientation and mirrored. postScale(-1,1) with a
	 * translate by the width flips left to right. postScale(1,-1) with a translate by the height
	 * flips top to bottom. A 180-degree turn about the centre flips both. Two cases return the
	 * input unchanged: front camera at 90 or 270 when mirrored, and back camera at 270 when not
	 * mirrored. Any other orientation value leaves the matrix at identity and draws a plain copy.
	 */
	private Bitmap mirrorBitmap(Bitmap origBitmap) {
		Matrix matrix = new Matrix();

		if (isFrontCamera()) {
			if (displayOrientation == 90) {
				if (mirrored) {
					return origBitmap;
				} else {
					matrix.postScale(-1, 1);
					matrix.postTranslate(origBitmap.getWidth(), 0);
				}
			} else if (displayOrientation == 0) {
				if (mirrored) {
					matrix.postRotate(180, origBitmap.getWidth() / 2.0F,
							origBitmap.getHeight() / 2.0F);
				} else {
					matrix.postScale(1, -1);
					matrix.postTranslate(0, origBitmap.getHeight());
				}
			} else if (displayOrientation == 180) {
				if (mirrored) {
					matrix.postRotate(180, origBitmap.getWidth() / 2.0F,
							origBitmap.getHeight() / 2.0F);
				} else {
					matrix.postScale(1, -1);
					matrix.postTranslate(0, origBitmap.getHeight());
				}
			} else if (displayOrientation == 270) {
				if (mirrored) {
					return origBitmap;
				} else {
					matrix.postScale(-1, 1);
					matrix.postTranslate(origBitmap.getWidth(), 0);
				}
			}
		} else {
			if (displayOrientation == 90) {
				matrix.postScale(-1, 1);
				matrix.postTranslate(origBitmap.getWidth(), 0);
			} else if (displayOrientation == 0) {
				if (mirrored) {
					matrix.postScale(1, -1);
					matrix.postTranslate(0, origBitmap.getHeight());
				} else {
					// A 180-degree turn followed by a left-right flip leaves the image flipped top
					// to bottom only.
					matrix.postRotate(180, origBitmap.getWidth() / 2.0F,
							origBitmap.getHeight() / 2.0F);
					matrix.postScale(-1, 1);
					matrix.postTranslate(origBitmap.getWidth(), 0);
				}
			} else if (displayOrientation == 180) {
				matrix.postScale(1, -1);
				matrix.postTranslate(0, origBitmap.getHeight());
			} else if (displayOrientation == 270) {
				if (!mirrored) {
					return origBitmap;
				} else {
					matrix.postScale(-1, 1);
					matrix.postTranslate(origBitmap.getWidth(), 0);
				}
			}
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// Always draws into a new ARGB_8888 bitmap of the same size, so the caller owns both
		// bitmaps.
		Bitmap result = Bitmap.createBitmap(origBitmap.getWidth(),
				origBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(origBitmap, matrix, paint);
		canvas.save();
		return result;
	}

	/**
	 * Aspect ratios are compared as doubles. A 1280x720 frame (1.78) for a 720x1280 photo (0.5625)
	 * goes through getScaleBitmap, while equal ratios use getZoomBitmap. When the helper returns
	 * null, the unscaled bitmap is saved instead.
	 */
	private boolean saveSnapshot(Bitmap bitmap, int orientation,
			String snapshotPath) {
		double dst = bitmap.getWidth() / (bitmap.getHeight() + 0.0);
		double src = (photoState.photoWidth)
				/ ((photoState.photoHeight) + 0.0);
		Bitmap tmpBitmap = null;
		if (src != dst) {
			tmpBitmap = BitmapUtils.getScaleBitmap(
					bitmap,
					(photoState.photoWidth),
					(photoState.photoHeight));
		} else {
			tmpBitmap = BitmapUtils.getZoomBitmap(
					bitmap,
					(photoState.photoWidth),
					(photoState.photoHeight));
		}

		try {
			if (tmpBitmap != null) {
				BitmapUtils.saveBitmapToFile(tmpBitmap,
						orientation, snapshotPath);
				tmpBitmap.recycle();
			} else {
				BitmapUtils.saveBitmapToFile(bitmap,
						orientation, snapshotPath);
			}

			// The input bitmap is recycled only after a successful save; it returns true then, and
			// false if saving threw.
			bitmap.recycle();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Stops the preview, reapplies orientation and size, and restarts it with face detection, all
	 * on the same camera. busy blocks overlapping calls until onFrameAvailable sees the next
	 * frame.
	 */
	public void reopenPreview() {
        if (busy || camera == null)
            return;
        
        busy = true;
		try {
			if (camera != null) {
                camera.stopPreview();
                previewing = false;
                stopFaceDetection();

                this.refreshCamera();

				camera.startPreview();
				previewing = true;
				startFaceDetection();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set by restartPreview and consumed by onDrawEnd or resetViews. When set, the next completed
	 * draw starts the preview right away.
	 */
	private boolean restartPending = false;
	
    /**
     * True from restartPreview until restartTask runs; isReleased reports it to the renderer.
     */
    private boolean released = false;

	@Override
	public void restartPreview() {
        // A restart is refused without a camera, while another camera change is running or the
        // encoder is recording or pending.
        if (busy || camera == null || recorder.isRecording() || recorder.isPending())
            return;
        
        // The restart is only half done here. The preview stays stopped until restartTask runs,
        // after 500 ms or at the next onDrawEnd.
        restartPending = true;
        
        busy = true;
        
		try {
			if (camera != null) {
                released = true;
				camera.stopPreview();
				stopFaceDetection();
				previewing = false;
                // Re-reads the record parameters and reallocates the preview buffer to match,
                // before the preview starts again in restartTask.
                configureRecorder();

                this.refreshCamera();

                handler.removeCallbacks(restartTask);
                handler.postDelayed(restartTask, 500);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Finishes restartPreview: a fresh buffer is queued with the preview callback and the preview
     * starts. released and previewing are then set whether or not the camera is still open.
     */
    private Runnable restartTask = new Runnable() {
        @Override
        public void run() {
            allocatePreviewBuffer();
            if (camera != null) {
                camera.addCallbackBuffer(CameraTextureView.this.previewBuffer);
                camera.setPreviewCallbackWithBuffer(CameraTextureView.this);
                // set preview
                camera.startPreview();
            }

            released = false;
            previewing = true;
        }
    };

	/**
	 * Fully releases the current camera, then opens the next id in turn; with 2 cameras, id 1
	 * becomes (1 + 1) % 2 = 0. Returns false without changing anything while busy, and false if
	 * the open fails. On success, busy stays set until the first frame from the new camera.
	 */
	@Override
	public boolean switchCamera() {
        if (busy)
            return false;
        
        busy = true;

        if (camera != null) {
            stopFaceDetection();
            camera.setPreviewCallback(null);
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            previewing = false;
          try {
              camera.setPreviewTexture(null);
          } catch (IOException e1) {
              e1.printStackTrace();
          }
            camera.release();
            camera = null;
            LogUtil.i(TAG, "switchCamera released ..");
        }

        int cameraCount = getCameraCount();
        // Ids wrap around, so each call moves to the next camera and the last one goes back to 0.
        cameraId = (cameraId + 1) % cameraCount;
        try {
            if (CoreUtils.hasFroyo())
                camera = Camera.open(cameraId);
            else
                camera = Camera.open();

            if (camera == null) {
                busy = false;
                return false;
            }

            if (zoomHandler != null)
                zoomHandler.setMainCamera(camera);

            stopFaceDetection();
            recorder.enableHWEncode(RecorderManager.getInstance().getConfig().isEnableHW());
            configureRecorder();

            if (zoomHandler != null) {
                zoomHandler.initializeZoom();
            }
			// The renderer's front-facing flag is updated from the parameters that
			// configureRecorder just set for the new camera.
			renderer.setFrontFacing(getRecordParams().isFrontCamera());
            displayOrientation = getDisplayRotation();
            // set the display rotation
            camera.setDisplayOrientation(displayOrientation);

            try {
              allocatePreviewBuffer();
              camera.addCallbackBuffer(this.previewBuffer);
              camera.setPreviewCallbackWithBuffer(this);
                camera.setPreviewTexture(renderer.getSurfaceTexture());
            } catch (IOException e) {
                e.printStackTrace();
            }
			renderer.setPaused(true);
            camera.startPreview();
            LogUtil.i(TAG, "switchCamera startPreview ed ..");
            previewing = true;
            startFaceDetection();
            // Face detection starts at once and is started again after one second from the face
            // handler.
            faceHandler.postDelayed(startFaceRunnable, 1000);
            // A recording that had already started is carried on with the new camera.
            if (recordingStarted)
                restartRecording();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // No frame of a new camera will clear busy, so it is cleared here.
            busy = false;
            return false;
        }
	}

	/**
	 * Rebuilds the filter list from the renderer's current filter id, adding or removing the
	 * beautify entry by the same rule as setFilterId.
	 */
	@Override
	protected void setBeautify(boolean force) {
		if (renderer != null) {
			int[] filters = null;
			if (RecorderManager.getInstance().isBeautifyEnabled()
                    && !RecorderManager.getInstance().previewFrameEnabled) {
				filters = new int[] {
                        renderer.getFilterId(),
						RecorderCore.BASE_FILTER_ID_BEAUTIFY };
			} else {
				filters = new int[] {
                        renderer.getFilterId() };
			}

			renderer.setFilterIds(filters);
		}
	}

    /**
     * Runs the base handling first, then reports the message as handled only when what is 1.
     */
    @Override
    public boolean handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 1)
            return true;
        else
            return false;
    }

    private byte[] previewBuffer;

    /**
     * Forwards frames only while preview-frame delivery is on and a callback is set; a missing or
     * wrongly sized frame is passed on as (null, 0, 0). The buffer is queued again only on that
     * path. When delivery is off, the buffer stays with this view and the camera stops calling
     * back.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        if (this.camera != null
                && RecorderManager.getInstance().previewFrameEnabled
                && RecorderManager.getInstance().getPreviewFrameCallback() != null) {
            VideoConfig setting = getRecordParams();
            if (data == null || data.length != previewBuffer.length) {
                RecorderManager.getInstance().getPreviewFrameCallback().onPreviewFrame(null, 0, 0);
            } else {
                RecorderManager.getInstance().getPreviewFrameCallback().onPreviewFrame(data,
                    setting.getPreviewWidth(), setting.getPreviewHeight());
            }
            this.camera.addCallbackBuffer(previewBuffer);
        }

    }

    /**
     * Width × height × 1.5 bytes fits 12-bit-per-pixel preview formats such as NV21, the camera
     * default: 1280x720 needs 1,382,400 bytes. Called again whenever the preview size may have
     * changed.
     */
    private void allocatePreviewBuffer() {
        VideoConfig setting = getRecordParams();
        previewBuffer = new byte[(int) (setting.getPreviewWidth() * setting.getPreviewHeight() * 1.5)];
    }

    /**
     * Resets the renderer's size when a renderer exists; after onPause this does nothing.
     */
    public void releaseRendererResources() {
	    if (renderer != null)
            renderer.resetSize();
    }

    /**
     * Orders strings by their int values. Every string compared must parse as an int, or
     * Integer.parseInt throws NumberFormatException.
     */
    static class NumericStringComparator implements Comparator<String> {

        private boolean descending;

        NumericStringComparator(boolean descending) {
            this.descending = descending;
        }

        public int compareNumeric(String s1, String s2) {
            if (descending) {
                return Integer.parseInt(s2) - Integer.parseInt(s1);
            } else {
                return Integer.parseInt(s1) - Integer.parseInt(s2);
            }
        }

        @Override
        public int compare(String o1, String o2) {
            return compareNumeric(o1, o2);
        }
    }

}
