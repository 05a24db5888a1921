// Stand-in for Google Pay's com.google.android.gms.wallet.AutoResolveHelper (play-services-wallet is not served).
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.lang.reflect.Method;

/**
 * Waits for a Google Pay task and hands its outcome to the Activity's onActivityResult (on the main thread):
 * RESULT_OK with the PaymentData, RESULT_ERROR with a Status, or RESULT_CANCELED.
 */
public final class AutoResolveHelper {
	public static final int RESULT_ERROR = 1;
	private static final String EXTRA_STATUS = "com.google.android.gms.common.api.AutoResolveHelper.status";

	private AutoResolveHelper() {
	}

	public static <T> void resolveTask(Task<T> task, final Activity activity, final int requestCode) {
		task.addOnCompleteListener(done -> {
			Intent data = new Intent();
			int resultCode;
			if (done.isCanceled()) {
				resultCode = Activity.RESULT_CANCELED;
			} else if (done.isSuccessful()) {
				resultCode = Activity.RESULT_OK;
				if (done.getResult() instanceof PaymentData) {
					data.putExtra(PaymentData.EXTRA, ((PaymentData) done.getResult()).toJson());
				}
			} else {
				// A failed task always gives RESULT_ERROR here, carrying only its status code. The
				// real helper instead launches the resolution of a ResolvableApiException; this
				// one never does, so no sheet is shown to the user.
				resultCode = RESULT_ERROR;
				Exception e = done.getException();
				data.putExtra(EXTRA_STATUS, e instanceof ApiException ? ((ApiException) e).getStatusCode() : CommonStatusCodes.INTERNAL_ERROR);
			}
			final int code = resultCode;
			new Handler(Looper.getMainLooper()).post(() -> deliver(activity, requestCode, code, data));
		});
	}

	public static Status getStatusFromIntent(Intent data) {
		return data == null || !data.hasExtra(EXTRA_STATUS) ? null : new Status(data.getIntExtra(EXTRA_STATUS, CommonStatusCodes.INTERNAL_ERROR));
	}

	private static void deliver(Activity activity, int requestCode, int resultCode, Intent data) {
		try {
			Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
			onActivityResult.setAccessible(true);
			onActivityResult.invoke(activity, requestCode, resultCode, data);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
