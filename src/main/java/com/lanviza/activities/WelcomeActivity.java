/*
 * Runs as the launch screen of a test build. It shows a privacy notice until it is accepted, works
 * out who the tester is, and then starts the app's real main activity. onCreate initializes the
 * shared Bootstrap singleton, and every later step reads its session config: endpoint, project,
 * build, secret and options. From onResume, proceedAfterWelcome takes one of three paths: it sends
 * hashed device account emails for verification, registers one email with a token, or uploads
 * pending events. Server replies go to the two ResponseCallback fields, dialog buttons go to
 * listener objects built with this activity, and uploadPendingEvents always ends in
 * launchMainActivity.
 */
package com.lanviza.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.lanviza.Constants;
import com.lanviza.KeyValuePair;
import com.lanviza.SessionConfig;
import com.lanviza.accounts.AccountFinder;
import com.lanviza.network.ApiClient;
import com.lanviza.capture.NetworkChecker;
import com.lanviza.core.BackgroundUploader;
import com.lanviza.notice.ExpireAction;
import com.lanviza.internal.Bootstrap;
import com.lanviza.network.RequestParams;
import com.lanviza.network.ResponseCallback;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.util.List;

/**
 * The package-private methods below (the dialogs, email submit, upload and the TOS flag) can be
 * called by the callback and listener classes in the same package, each of which is built with
 * this activity.
 */
public class WelcomeActivity extends Activity {
	/**
	 * Message body of the welcome dialog, built by showWelcomeDialog; the Yes and No buttons
	 * answer its closing question.
	 */
	private static final String privacyNoticeText = "This application is used for testing purposes only and its use is monitored. Please read LanviZa's full privacy policy at http://lanviza.com/tester-tos-privacy."+
		"\n\nDid you read the privacy policy and would like to participate in the testing?";
	private static final String noticeTitle = "NOTICE";
	/**
	 * Base64 text that loadIconDrawable decodes straight into a BitmapDrawable when the screen
	 * density is 240 dpi or more.
	 */
	private static final String largeIconData = "iVBORw0KGgoAAAANSUhEUgAAAHgAAAB4CAIAAAC2BqGFAAAACXBIWXMAAAAAAAAAAAHqZRakAAAEJGlDQ1BJQ0MgUHJvZmlsZQAAOBGFVd9v21QUPolvUqQWPyBYR4eKxa9VU1u5GxqtxgZJk6XtShal6dgqJOQ6N4mpGwfb6baqT3uBNwb8AUDZAw9IPCENBmJ72fbAtElThyqqSUh76MQPISbtBVXhu3ZiJ1PEXPX6yznfOec7517bRD1fabWaGVWIlquunc8klZOnFpSeTYrSs9RLA9Sr6U4tkcvNEi7BFffO6+EdigjL7ZHu/k72I796i9zRiSJPwG4VHX0Z+AxRzNRrtksUvwf7+Gm3BtzzHPDTNgQCqwKXfZwSeNHHJz1OIT8JjtAq6xWtCLwGPLzYZi+3YV8DGMiT4VVuG7oiZpGzrZJhcs/hL49xtzH/Dy6bdfTsXYNY+5yluWO4D4neK/ZUvok/17X0HPBLsF+vuUlhfwX4j/rSfAJ4H1H0qZJ9dN7nR19frRTeBt4Fe9FwpwtN+2p1MXscGLHR9SXrmMgjONd1ZxKzpBeA71b4tNhj6JGoyFNp4GHgwUp9qplfmnFW5oTdy7NamcwCI49kv6fN5IAHgD+0rbyoBc3SOjczohbyS1drbq6pQdqumllRC/0ymTtej8gpbbuVwpQfyw66dqEZyxZKxtHpJn+tZnpnEdrYBbueF9qQn93S7HQGGHnYP7w6L+YGHNtd1FJitqPAR+hERCNOFi1i1alKO6RQnjKUxL1GNjwlMsiEhcPLYTEiT9ISbN15OY/jx4SMshe9LaJRpTvHr3C/ybFYP1PZAfwfYrPsMBtnE6SwN9ib7AhLwTrBDgUKcm06FSrTfSj187xPdVQWOk5Q8vxAfSiIUc7Z7xr6zY/+hpqwSyv0I0/QMTRb7RMgBxNodTfSPqdraz/sDjzKBrv4zu2+a2t0/HHzjd2Lbcc2sG7GtsL42K+xLfxtUgI7YHqKlqHK8HbCCXgjHT1cAdMlDetv4FnQ2lLasaOl6vmB0CMmwT/IPszSueHQqv6i/qluqF+oF9TfO2qEGTumJH0qfSv9KH0nfS/9TIp0Wboi/SRdlb6RLgU5u++9nyXYe69fYRPdil1o1WufNSdTTsp75BfllPy8/LI8G7AUuV8ek6fkvfDsCfbNDP0dvRh0CrNqTbV7LfEEGDQPJQadBtfGVMWEq3QWWdufk6ZSNsjG2PQjp3ZcnOWWing6noonSInvi0/Ex+IzAreevPhe+CawpgP1/pMTMDo64G0sTCXIM+KdOnFWRfQKdJvQzV1+Bt8OokmrdtY2yhVX2a+qrykJfMq4Ml3VR4cVzTQVz+UoNne4vcKLoyS+gyKO6EHe+75Fdt0Mbe5bRIf/wjvrVmhbqBN97RD1vxrahvBOfOYzoosH9bq94uejSOQGkVM6sN/7HelL4t10t9F4gPdVzydEOx83Gv+uNxo7XyL/FtFl8z9ZAHF4bBsrEwAACoNJREFUeAHtnctPG1cXwDF+gDF2MNgQXgbj8MZGBPiiiLaQZhEpVRefEinLrLLI7ltU6qJ/SXbdVkJJF22iJEDCG/IBERgwLwMxYGMGg/EbbEMPscTHB6nt8fieO6GDomjsOfeec373+M6d+xR9+PAhQ/gjTyCTvApBwykBATRSHAigBdCJCITD0f39/URSfLkv4YshbOw4OjpaXl622Ww7OzuPHz+OJQXuUqmYTTaosnwHvbe3Nzc3t7u7q1QqdTpdSUmJ3+/v6+uDL71e76NHj4CWz+ebnp4uLCysrq5GhcdGGe9ALy4ujoyMgAvAMRwOHx4eut3uQCAgk2UrlYqcnJxIJGK3b2dkHItEoqGhoY2NDYZh4P+nT5+ycRxbVkS9HR0KhdY+/12/fr2/v39lZSU1BlKp/Kef/iMSZeblqRUKeWqZkEtFGbTD4ZicnHzz5k00evLZyWNurmZKJFkdHd9UVVXp9eXwC5DJZNwyTFtqaqDh2WU2T8Nvf2VlNRoNp82hjAyxWCqRyOvqqnUVhrZWo0aTn8bMU86KDmh4oL148QIeaB6PD2rblK2Pk1AkkiiUBdWG+pq6yvbWJrmccmWCDRoQ9/b2vn8/cHgYjIMpvbdMpm/v3ftWpyvOzKT2goaqGBoMw8PDPT09mJShzCyWif7+EbudOTmJPQnSW45J5YYK2mKxjI19iEajSZmWPqFwOGg2TwyNjPv9eD+jC+bjgR4bG+vu7nY6HRcswPkYDPoWFha2HHS0g48YLywQRy9f/gENDKg6cLB+UQvj/DQ2NmXQV0gkGF5fsIF4REO/xOBg/+joKF3KMbfXrFbrmu0CApyPxEFDvQyxDG/SOP7E1wLv6lMTMz5fIL4YibtkQX/6ZHv+/DmvOjOXl+fnFxa9Xj8JmnHyJFJbRSLR9fU16EWZmJhCbsnFcTV2y+nc6n3bV6gphBf0hMJpFCAS0YGAf3BwcHh4lG+UY+DcHjf0viK3qYmAVqlUzc3NcnlOGiMijVn5vR77tgM6W9KYZ8KsiIAGrcenf+nsKkroSfICJycRxulCfj4TAe10Og8ODvDfAJNnvWm3u1x7yctzlyTyMHz27NnREXBG/W2yYrFtX11aslZWlrNKxUWYSERnZ2fv7+8iP23YUnA6d9km4SJPBHRTUxMXm3DSIjeliYA2mUw4sLhocTI7Ho+XSw6s0hIBDePWrIygIry7s475ykoENAz+U2HHVmkggNc9TQQ0zHdh6zMVeWjqo+klAhpmaqE5wE3RVw6am/NXMzWRiL6aqLh5RQQ0zEbkZtUVTE0E9O3bt4W1BBeChQhosVjMw2mGFzxH/kgENEwt1Gg0yJ6koA5ad2gtPCKgoVOprKwsBc+Rk4yOjn/doBUKhcFggAoEGRxbddvbdoeDYZsqNXkiEQ2m5ObmwoBWajahpdrb88xZUpz3ztZIUqBhRUlxcTFba5Dlj49DoYAbp9+cFGiwHscBLmUDY0B+fyASwXgRJwIaEMOaH4tlkQsFnLSBgA9WIiHoIgIaTLfb7YSm8qcRCjyu5XKlSJTGLP82KyKgIaJhbuPf6uTNDZlMUVJSnpuLMWWJCGjekExgiFKZXaEvw1lvQQS0SCTOyspK4CUPbpdXNJaXFuEYQgQ0dHR87sAjknkauahUSrSFiKRYgAO8nXt3VlQF6ryza9IXpEDD6nidrpS09RzzLy0t5JhD8slJgYaF3bBOGBaxJm8KmiSs9YSF4zfbuvR6vAEKUqCBmtFo4sny4PNFeLqiVqG92dbR9d2/MPf3IAi6okLX1tZ23kk+XAPl2vq6+/fvGAwVmPYQBA1udHbeobLWLA7BsrLyB/++p8nHewzGjCELGtp5nZ2dvBo/lMmyrl1TxikJQrfIggaju7q6Ghrq+BPXYjGd5eBEJqKfDwq1Wv3w4UPYV2ZzcxM6QILB4Orqutd7cF7mn3BNHDTsfFRUVKTVagExdDZBF/Dr169hiSet9QAnJyiddZdihzjomEbouIGBxNg1DL7AayOsgr9kDMYXaKOxF5whXkdf0Acfy8tht6Pcy99f7W8ogIYBcrVaSwWrXE5tfyUKoAFxS4uRCmipVPHgwX0qqumALihQU/EWlGo02K8qMU/pgNbr9fj9TbBHG4xI0CpgOqBhc7QffvgRutAw3YYRwrt3OzA1ntdFBzRYYDI1QY153hSE64YGarvEUgPNqw4QhDKmCBrBOx6pEEAjFYYA+qqD3tmhsOiTitJYSdKJaIvF+ttvf0SjqNPGQB0oBdVIMfz/apB6784rnZ62vHw5EAgw4TDqnmiHh57j4+jvv/dAt3hzc/15kxCusUHPL6z8+erdLrOBTDmGEpQyzPqfr6LSLGlD3Q0EvmcqUKsO2DXTsWVnGBsE15kFyBegGgwAM5C38EQFzTD7PT0jx1S3goVyBQPADDAGs4xRQYNjkUgQ/mF6eFkXFRtQQXd3v7rsNq1vkI0RP3nyhLSrsH+0y+X+9dfuzc0Nv58XW3mEw4FQ6HhhYQ1mYsJ4pkxGfI4g8cMUJidnbTb7+PhkNBoKBCi8pMQJo5wcjVicfetWK5wN1draFEeS+y1SzTuYXDAzY4EHzsjIVDC4H40G0nvYCnfPIQcoeBh/GBh4L5erHQ6nVqs2meoJHSRCBDRsO26xrI6Pj3k8+7ARKA8Rn5UT2BaNwu6egbdvnSqVGiKjvr7KYNCfCaTrIm1VB+wZHQoFp82Wyf+atxx2n4fasQUc0eSqikuLS1rbjc3G+uxsuUSSntEvrhENk49gVSEcEDRnWfK4XbOzs7TOpeDI9yw5hMiix+F2252OLVVeQWN9jUqVC6fOwZSrM5kULjhFtMu1v7hshRMKGMa5vr5J5a06BZ+TTwKDbZWVZVptkd5gqK02cBm8TxE0BLJ5bml89KPVCmcT+KEiTt76r04SFgnAok+DwXTrdouxsSa10GYN+uDAazbPz81ZFxd5t38/6SLMypLX1t5sbDQYjQ1sJ1mzqKNheqDH4+nrGx4bG/X7UTsKSBNMMn84smBmZthqnYcBhO+/74ANSZJfdZsU6NNeN8fu2trGyoplft4SDFLre0uSCFExCLKRkSG323XjRj0cT1lcrElmmn2CqgM2/t3ZYQaGpvZ2d5zMRtAfuNrVcfIlBBW3XJFTpC3P1xR+983NwkItrMONk/zLoOFU3b09t3Xt08dJ88KS+TjCi3OB4rhB91amJKuuxtjSaoSDuPLz86TSL/ScXATt84Wc0DG+vjEx8ZFhHP/Muji1YlMo1FptcVtbi66yHJY45OZmn8/nf3U09LGtrtpmZy2r64veA7/X6zovJ1wnJABBCf9cLqfymqKqsrapqb6qSne20eJpRENzwmZzwMFo7971Hni9QkWRkGlCAahMrimVd+7chVn3sSNYRT///AskW1hasG/aEqYXBNgSKCnT1dXUQSpRe3s728SCfAoEUIeyUrDvyiQRQCMVpQBaAI1EAEmNENECaCQCSGqEiBZAIxFAUiNEtAAaiQCSGiGiBdBIBJDUCBEtgEYigKRGiGgBNBIBJDVCRAugkQggqREiWgCNRABJjRDRAmgkAkhq/gLgXxpiZcAabQAAAABJRU5ErkJggg==";
	/**
	 * Base64 text decoded the same way as largeIconData, used for screens below 240 dpi.
	 */
	private static final String smallIconData = "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAEJGlDQ1BJQ0MgUHJvZmlsZQAAOBGFVd9v21QUPolvUqQWPyBYR4eKxa9VU1u5GxqtxgZJk6XtShal6dgqJOQ6N4mpGwfb6baqT3uBNwb8AUDZAw9IPCENBmJ72fbAtElThyqqSUh76MQPISbtBVXhu3ZiJ1PEXPX6yznfOec7517bRD1fabWaGVWIlquunc8klZOnFpSeTYrSs9RLA9Sr6U4tkcvNEi7BFffO6+EdigjL7ZHu/k72I796i9zRiSJPwG4VHX0Z+AxRzNRrtksUvwf7+Gm3BtzzHPDTNgQCqwKXfZwSeNHHJz1OIT8JjtAq6xWtCLwGPLzYZi+3YV8DGMiT4VVuG7oiZpGzrZJhcs/hL49xtzH/Dy6bdfTsXYNY+5yluWO4D4neK/ZUvok/17X0HPBLsF+vuUlhfwX4j/rSfAJ4H1H0qZJ9dN7nR19frRTeBt4Fe9FwpwtN+2p1MXscGLHR9SXrmMgjONd1ZxKzpBeA71b4tNhj6JGoyFNp4GHgwUp9qplfmnFW5oTdy7NamcwCI49kv6fN5IAHgD+0rbyoBc3SOjczohbyS1drbq6pQdqumllRC/0ymTtej8gpbbuVwpQfyw66dqEZyxZKxtHpJn+tZnpnEdrYBbueF9qQn93S7HQGGHnYP7w6L+YGHNtd1FJitqPAR+hERCNOFi1i1alKO6RQnjKUxL1GNjwlMsiEhcPLYTEiT9ISbN15OY/jx4SMshe9LaJRpTvHr3C/ybFYP1PZAfwfYrPsMBtnE6SwN9ib7AhLwTrBDgUKcm06FSrTfSj187xPdVQWOk5Q8vxAfSiIUc7Z7xr6zY/+hpqwSyv0I0/QMTRb7RMgBxNodTfSPqdraz/sDjzKBrv4zu2+a2t0/HHzjd2Lbcc2sG7GtsL42K+xLfxtUgI7YHqKlqHK8HbCCXgjHT1cAdMlDetv4FnQ2lLasaOl6vmB0CMmwT/IPszSueHQqv6i/qluqF+oF9TfO2qEGTumJH0qfSv9KH0nfS/9TIp0Wboi/SRdlb6RLgU5u++9nyXYe69fYRPdil1o1WufNSdTTsp75BfllPy8/LI8G7AUuV8ek6fkvfDsCfbNDP0dvRh0CrNqTbV7LfEEGDQPJQadBtfGVMWEq3QWWdufk6ZSNsjG2PQjp3ZcnOWWing6noonSInvi0/Ex+IzAreevPhe+CawpgP1/pMTMDo64G0sTCXIM+KdOnFWRfQKdJvQzV1+Bt8OokmrdtY2yhVX2a+qrykJfMq4Ml3VR4cVzTQVz+UoNne4vcKLoyS+gyKO6EHe+75Fdt0Mbe5bRIf/wjvrVmhbqBN97RD1vxrahvBOfOYzoosH9bq94uejSOQGkVM6sN/7HelL4t10t9F4gPdVzydEOx83Gv+uNxo7XyL/FtFl8z9ZAHF4bBsrEwAAAAlwSFlzAAALEwAACxMBAJqcGAAABE9JREFUWAntVltPG1cQ/tZe24CNbxDAmNCWIqS2b7kQlMpNUBVUtW+t+kJ+WYrkRBX/AEGaVFWhlRABpRIPqdJUoSSWguy1wV4uwtft+Y45VqKsd5eql5eOBGt75/KdmTnfjLa5uWnBo1iWBU3T4Pf74fP5pBW/t1otNBp18YT4XfPora2me9FmYAYMhUKo1WowTROVSkWCyefzGBkZwdjYmNSp1arCpXcQrgAYnCemrK+vY2trC7u7uzg4OJAAqtUq4vE4MplPcHV6Gu++My4zQjsvojmVgE4CgQBOTk6wuLiIlZX76OkJIRKJdEAxM41GQwLS9RDmb9/GF59/BssS9fAg7ULaKDK4rus4Pj7GwsIClpeXRZrTGBgYkL+z9qr+zBDLEI9H8M2dO3j27HcEg0G0PGShKwA65cmz2SzW1lYxPj6Oer0uT0tw6o/Y+Znv/H5dgvjuwQOcnlbhP2tUm/N1frIFQIcEkMvlRPCfMDqals3XseryodlsIhyO4NcnT2AYRZkp+nISWwA0YHqPjo5kLd2cqAAK+P5+CYVCXt4KN1tHACrlKoCXJ4E3mw0cHppe1NEVAK3Z4SQZOj2vsIRe7LoCYOB0Oo3h4WHZYF6cKZAEXi5XPIF3BBAOh5FMJmXnK+duT9a8r68XT5/+BpIUwThJ17c0JOUahiHJyK2ZXg/SbLbEdUzIm+Rm1xUAS9Df3y9pls7dTqIAUK9QKGJycrJNRpxQDmILgPUmvZL1MpkMBF1LsnHrAzZeuXyAL7/6GleuXBLc4V4Cx2HELMzOzsrgHELFojO5cBSXyyY++vADJBJxySNumbPNADOmshCNRjE/P4/r1z8W/VDoDCG7rJL0fL725CQrepGuAGhMEHTEHWBqakpMwai8WnaO27oNxGIJXLw45qlk9OMIgAp0zNGaSqUwODiEugCjaXZm7b5JJhOyd1g+L2Ln6Q07XiMGfPEiJ7cgPcC2sRsw7fHNTenly9wZcDu9N9x3zwAD8xS9vb2CDw5x9963wmlTgrG72woodahrmkfSlj7s9BWMtzKglIPBgNwB83kDS0v3UTReCYd9XXuADhVg6i4trYC23CPpi6J8yy9n/zormXrJTaYuOGDv1R4eP/4FDx/+IK7f3vnqKsioVCqJnklhbu5TXL58CanRFAJiw2JDU9hb8rmxsWH5/T5Bt0GJ8PnzHRH0e4jfxZ5XwtDQBXGC0LnmAR1znSMRFQqG4IQBzMzM4NbcLUy+PyGD1+s1ccPEpN3e3ra4Pu3s/CEYbwurqz+KZtsX6C9IJ2RElR0J+Rz/eEoCoY9i0RBXNImbN2cxPX0VExPvyQVXy2bvWmtrP+PRow2B+FQEHpRkQ6O/UwiEnEI2DQZ7cO3aDG7cyEATQ8MKiKsVjcbkwKHSXz2xG2BmhPOCzWqaFbFnNKDzxBQG5ot/UngwldlYLC5D6Qz8X4iK+xYP/Ntg/gfwJ/muJoaHg9WOAAAAAElFTkSuQmCC";
	/**
	 * Session option name; when the session config has it, onResume skips the welcome dialog
	 * entirely.
	 */
	private static final String noTosKey = "no-tos";
	/**
	 * Session option name; in the non-account path, a config with this option uploads events at
	 * once and never looks at device accounts.
	 */
	private static final String anonymousKey = "anonymous";
	private static final String anonymousBuildMessage = "This is an anonymous build, checking accounts";
	
	/**
	 * Receives the reply to VERIFY_TESTER_METHOD requests; it is created with the field
	 * initializers, before onCreate runs, and holds a reference to this activity.
	 */
	private ResponseCallback hashedEmailsCallback = new VerifyTesterCallback(this);
	/**
	 * Receives the reply to CREATE_TESTER_METHOD requests, which both email-submitting methods
	 * send.
	 */
	private ResponseCallback emailTokenCallback = new CreateTesterCallback(this);

	/**
	 * Spinner shown while an email is submitted; it is non-null only between submitEmailWithWait
	 * and dismissProgressDialog.
	 */
	ProgressDialog progressDialog = null;

	/**
	 * Reports whether the session options contain noTosKey; onResume repeats the same check inline
	 * together with the stored preference flag.
	 */
	private static boolean hasAcceptedTos() {
		return Bootstrap.getInstance().getSessionAsset().hasOption(noTosKey);
	}

	/**
	 * True when the build options require tester email verification, which selects the
	 * hashed-email path in proceedAfterWelcome.
	 */
	private static boolean isAccountMode() {
		return Bootstrap.getInstance().getOptions().isTesterEmailVerifyNeeded();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run first, because every other method here reads Bootstrap's session asset or
		// options.
		Bootstrap.getInstance().initialize(this);
		// A launcher MAIN intent arriving at an activity that is not the task root means the app's
		// task already exists; finishing here returns the user to that task instead of starting
		// the flow again on top of it.
		if (!this.isTaskRoot()) {
			Intent intent = this.getIntent();
		    String intentAction = intent.getAction();
		    if (intent.hasCategory(android.content.Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(android.content.Intent.ACTION_MAIN) ) {
		        Log.w("TESTFAIRYSDK", "isTaskRoot returned false, finishing early");
		        finish();
		        return;
		    }
		}
		
		// An activity started with the expire extra hands control to the serialized ExpireAction,
		// and onResume then does nothing, so the welcome flow never starts.
		if (getIntent().hasExtra("expire")) {
			ExpireAction expireAction = (ExpireAction) getIntent().getSerializableExtra("expire");
			expireAction.handle(this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (getIntent().hasExtra("expire")) {
			return;
		}
		
		// The welcome dialog appears only when the session lacks noTosKey and this activity's
		// private preferences have no stored acceptance; markTosAccepted writes that flag, so the
		// notice is shown once per install.
		if (!Bootstrap.getInstance().getSessionAsset().hasOption(noTosKey) && !this.getPreferences(MODE_PRIVATE).getBoolean(Constants.TOS_ACCEPTED_KEY, false)) {
			showWelcomeDialog();
		} else {
			proceedAfterWelcome();
		}
	}
	
	/**
	 * Non-cancelable, so Continue is the only way out; the dialog is shown through runOnUiThread,
	 * which runs it at once on the UI thread or queues it there, so this method can be called from
	 * any thread.
	 */
	void showContinueDialog(String message) {
		AlertDialog.Builder builder = KeyValuePair.createDialogBuilder(this);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton("Continue", new WelcomeContinueClickListener(this));
		final AlertDialog alert = builder.create();
		
        runOnUiThread(new ContinueDialogRunnable(this, alert));	
	}
	
	/**
	 * Same pattern as showContinueDialog, with an Exit button wired to the same listener type the
	 * welcome dialog uses for No.
	 */
	void showExitDialog(String message) {
		AlertDialog.Builder builder = KeyValuePair.createDialogBuilder(this);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton("Exit", new WelcomeExitClickListener(this));
		final AlertDialog alert = builder.create();

        runOnUiThread(new ContinueDialogRunnable(this, alert));
	}
	
	/**
	 * Clears the field after dismissing, so a later call finds null and the next submit builds a
	 * fresh dialog.
	 */
	void dismissProgressDialog() {
        KeyValuePair.dismissDialog(progressDialog);
        progressDialog = null;
	}

	/**
	 * Shows an indeterminate spinner and posts the email with a token of the form
	 * testerId-projectId-buildId-secret; for example tester 0, project 12 and build 34 give
	 * "0-12-34-" followed by the secret. The reply goes to emailTokenCallback, and the spinner
	 * stays up until dismissProgressDialog runs.
	 */
	final void submitEmailWithWait(String email) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMax(0);
		progressDialog.setIcon(loadIconDrawable());
		progressDialog.setMessage("Please Wait..");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		
		// A dialog shown on a finishing activity can fail for lack of a valid window, so the
		// spinner is skipped then, while the request is still sent.
		if (!this.isFinishing()) progressDialog.show();
		
		SessionConfig config = Bootstrap.getInstance().getSessionAsset();
		ApiClient client = new ApiClient(config.getServerEndpoint());

		String emailTokenStr = SessionConfig.getTesterId() + "-" + config.getProjectId() + "-" + config.getBuildId() + "-" + config.getSecret();

		RequestParams params = new RequestParams();
		params.put("email", email);
		params.put("token", emailTokenStr);
		
		client.send(Constants.CREATE_TESTER_METHOD, params, emailTokenCallback);
	}

	/**
	 * Every branch ends in launchMainActivity; with no network, or with nothing pending, nothing
	 * is uploaded, and otherwise upload() is called right before the switch.
	 */
	final void uploadPendingEvents() {
		if (!NetworkChecker.isConnected(this)) {
			Log.v("TESTFAIRYSDK", "Not connected to network, skipping event upload");
			launchMainActivity();
		} else {
			BackgroundUploader uploader = new BackgroundUploader(this, Bootstrap.APP_STATE_PROVIDER);
			Log.v("TESTFAIRYSDK", "There are " + uploader.getPendingCount() + " files waiting to be uploaded");
			if (uploader.getPendingCount() == 0) {
				Log.v("TESTFAIRYSDK", "No anonymous events waiting");
				launchMainActivity();
			} else {
				uploader.upload();
				launchMainActivity();
			}
		}
	}

	/**
	 * commit() writes synchronously, so the flag is on disk before the flow continues; onResume
	 * reads it through the same per-activity preferences.
	 */
	void markTosAccepted() {
		SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(Constants.TOS_ACCEPTED_KEY, true);
		editor.commit();
	}
	
	/**
	 * Opens the system screen for adding an account; proceedAfterWelcome offers this only when
	 * some activity handles that action.
	 */
	void openAddAccountSettings() {
		Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
		startActivity(intent);
	}

	/**
	 * The icon is chosen by densityDpi; for example 320 decodes largeIconData and 160 decodes
	 * smallIconData, and a fresh drawable is built on every call.
	 */
	private Drawable loadIconDrawable() {
		byte[] decodedString = null;
		int density = getResources().getDisplayMetrics().densityDpi;
		if (density >= 240)
		decodedString = Base64.decode(largeIconData, Base64.DEFAULT);
		else decodedString = Base64.decode(smallIconData, Base64.DEFAULT);
		ByteArrayInputStream inputStream = new ByteArrayInputStream(decodedString);

		return new BitmapDrawable(getResources(), inputStream);
	}
	
	/**
	 * The Yes, No and cancel handlers of the welcome dialog are kept as fields, so each dialog
	 * instance shares the same listener objects.
	 */
	private DialogInterface.OnClickListener yesListener = new WelcomeSkipClickListener(this);
	
	private DialogInterface.OnClickListener noListener = new WelcomeExitClickListener(this);
	
	private DialogInterface.OnCancelListener cancelListener = new FeedbackCancelListener(this);
	
	/**
	 * The dialog is cancelable, so Back or a touch outside it calls cancelListener rather than
	 * either button; the isFinishing guard keeps it off an activity that is closing.
	 */
	private void showWelcomeDialog() {
		Log.v("TESTFAIRYSDK", "Showing welcome dialog");
		AlertDialog.Builder builder = KeyValuePair.createDialogBuilder(this);
		builder.setIcon(loadIconDrawable());
		builder.setMessage(privacyNoticeText);
		builder.setTitle(noticeTitle);
		builder.setPositiveButton("Yes", yesListener);
		builder.setNegativeButton("No", noListener);
		builder.setCancelable(true);
		builder.setOnCancelListener(cancelListener);
		final AlertDialog alert = builder.create();
		if (!this.isFinishing()) alert.show();
	}

	/**
	 * finish() only schedules removal, so the code after it still runs; the new intent copies the
	 * original one, keeping its action, categories and extras, and overridePendingTransition(0, 0)
	 * hides the switch. Any failure is logged and the process exits with status 1, so the app
	 * never stays on this screen.
	 */
	private void launchMainActivity() {
		try {
			finish();
			// The target class comes from the "com.lanviza.sdk.mainActivity" meta-data entry on
			// this activity; if the entry is absent, a null name fails below and lands in the
			// catch.
			String mainActivityClassName = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES).metaData.getString("com.lanviza.sdk.mainActivity");
			Log.v("TESTFAIRYSDK", "Switching to " + mainActivityClassName);
			Class<?> mainActivityClass = resolveActivityClass(mainActivityClassName);
			Intent intent = new Intent(this.getIntent());
			intent.setClass(this, mainActivityClass);
			
			startActivity(intent);
			overridePendingTransition(0, 0);
		} catch (Exception e) {
			Log.e("TESTFAIRYSDK", Constants.LAUNCH_ERROR_MESSAGE, e);
			System.exit(1);
		}
	}
	
	/**
	 * Resolves the meta-data name against the app package. For example, with package
	 * com.example.app, ".Main" becomes "com.example.app.Main", while "Main" fails Class.forName
	 * and is retried as "com.example.app.Main". Bootstrap is told the name before each attempt,
	 * and a second ClassNotFoundException propagates to launchMainActivity's catch.
	 */
	private Class<?> resolveActivityClass(String mainActivityClassName) throws ClassNotFoundException {
		Class<?> mainActivityClass;
		if (mainActivityClassName.startsWith(".")) {
			Log.v("TESTFAIRYSDK", "Prefixing activity name with " + getPackageName());
			mainActivityClassName = getPackageName() + mainActivityClassName;
		}
		Bootstrap.getInstance().setMainActivity(mainActivityClassName);
		
		try {
			mainActivityClass = Class.forName(mainActivityClassName);
		} catch (ClassNotFoundException e) {
			Log.v("TESTFAIRYSDK", "Can't load " + mainActivityClassName + ", trying to prefix with " + getPackageName());
			Bootstrap.getInstance().setMainActivity(getPackageName() + "." + mainActivityClassName);
			mainActivityClass = Class.forName(getPackageName() + "." + mainActivityClassName);
		}
		return mainActivityClass;
	}

	/**
	 * Lowercases each address, hashes it with md5Hex and joins the results with commas in list
	 * order; two accounts give "hash1,hash2" with 32 hex digits each, and an empty list gives "".
	 */
	private String buildHashedEmailList(List<String> mails) {
		String hashedEmails = "";
		if (mails.size() > 0) {
			StringBuilder emailsBuilder = new StringBuilder();
			emailsBuilder.append(md5Hex(mails.get(0).toLowerCase()));
			for (int i = 1; i < mails.size(); i++) {
				emailsBuilder.append(",");
				emailsBuilder.append(md5Hex(mails.get(i).toLowerCase()));
			}
			hashedEmails = emailsBuilder.toString();
		}
		return hashedEmails;
	}

	/**
	 * Because & binds tighter than |, a byte of -1 becomes 0xFF | 0x100 = 0x1ff, giving "1ff" and
	 * then "ff", and 0x0a gives "10a" and then "0a". getBytes uses the platform default charset,
	 * and any exception leaves the result as "".
	 */
	private static String md5Hex(final String data) {
		String md5 = "";
		try {
			final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			final byte[] digest = messageDigest.digest(data.getBytes());
			final StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// setting bit 8 keeps the leading zero, then it is cut off
				hexString.append(Integer.toHexString(0xFF & digest[i] | 0x100).substring(1, 3));
			}
			md5 = hexString.toString();
		} catch (Throwable ex) {
			Log.e("TESTFAIRYSDK", "md5 Exception " + ex.getMessage());
		}

		return md5;
	}
	
	/**
	 * The branch is picked in order: account mode first, then a known tester id, then the
	 * anonymous option, then the number of device accounts.
	 */
	final void proceedAfterWelcome() {
		SessionConfig config = Bootstrap.getInstance().getSessionAsset();
		if (isAccountMode()) {
			// Accounts of type "com.lanviza.app" come first; the list falls back to all device
			// accounts only when none of that type exist.
			List<String> mails = AccountFinder.getAccounts(this, "com.lanviza.app");
			if (mails.isEmpty()) {
				mails = AccountFinder.getAccounts(this, null);
			}
			SessionConfig sessionConfig = Bootstrap.getInstance().getSessionAsset();
			ApiClient client = new ApiClient(sessionConfig.getServerEndpoint());
			// When the device has no accounts at all, the list is "" and the verify request is
			// still sent with the project and build ids.
			String hashedEmails = buildHashedEmailList(mails);
			String buildId = String.valueOf(sessionConfig.getBuildId());
			String projectId = String.valueOf(sessionConfig.getProjectId());
			RequestParams params = new RequestParams();
			params.put("hashedEmails", hashedEmails);
			params.put("projectId", projectId);
			params.put("buildId", buildId);
			client.send(Constants.VERIFY_TESTER_METHOD, params, hashedEmailsCallback);
		} else if (SessionConfig.getTesterId() > 0) {
			uploadPendingEvents();
		} else {
            Log.v("TESTFAIRYSDK", anonymousBuildMessage);
			if (config.hasOption(anonymousKey)) {
				uploadPendingEvents();
			} else {
				// The account count decides the path: exactly one is submitted directly, none
				// continues anonymously, and two or more open a picker.
				List<String> mails = AccountFinder.getAccounts(this, null);
				if (mails.size() == 1) {
					Log.d("TESTFAIRYSDK", Constants.SINGLE_ACCOUNT_MESSAGE);
					submitEmailWithWait(mails.get(0));
				} else if (mails.size() == 0) {
					Log.d("TESTFAIRYSDK", "No accounts available on the device, continuing as an anonymous session");
					uploadPendingEvents();
				} else {
					android.app.AlertDialog.Builder builder = KeyValuePair.createDialogBuilder(this);
					builder.setTitle(Constants.CHOOSE_ACCOUNT_TITLE);
					builder.setCancelable(false);
					// The adapter holds the accounts in the same order as mails, and the
					// add-account label goes after them only when resolveIntentActivities finds a
					// handler for ACTION_ADD_ACCOUNT.
					final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
					for (String account : mails) {
						adapter.add(account);
					}
					if (Bootstrap.getInstance().resolveIntentActivities(this, new Intent(Settings.ACTION_ADD_ACCOUNT)).size() > 0) {
						adapter.add(Constants.ADD_ACCOUNT_LABEL);
					}
					// The click listener receives both mails and the adapter, and the picker is
					// non-cancelable, so the user must choose an item.
					builder.setAdapter(adapter, new EmailPickClickListener(this, mails, adapter));
					// builder.show() creates and displays the dialog in one step; the isFinishing
					// guard applies as for the other dialogs.
					if (!this.isFinishing()) builder.show();
				}
			}
		}
	}

	/**
	 * Sends the same CREATE_TESTER_METHOD request, with the same token format, as
	 * submitEmailWithWait, but shows no progress dialog, so there is nothing for
	 * dismissProgressDialog to clear.
	 */
	private void submitEmailToken(String testerEmail) {
		SessionConfig config = Bootstrap.getInstance().getSessionAsset();
		ApiClient client = new ApiClient(config.getServerEndpoint());

		String emailTokenStr = SessionConfig.getTesterId() + "-" + config.getProjectId() + "-" + config.getBuildId() + "-" + config.getSecret();

		RequestParams params = new RequestParams();
		params.put("email", testerEmail);
		params.put("token", emailTokenStr);

		client.send(Constants.CREATE_TESTER_METHOD, params, emailTokenCallback);
	}

	/**
	 * Builds and sends the same verify request as the account-mode branch of proceedAfterWelcome,
	 * including its account-type fallback, with the reply also going to hashedEmailsCallback.
	 */
	private void uploadHashedEmails() {
		List<String> mails = AccountFinder.getAccounts(this, "com.lanviza.app");
		if (mails.isEmpty()) {
			mails = AccountFinder.getAccounts(this, null);
		}
		SessionConfig config = Bootstrap.getInstance().getSessionAsset();
		ApiClient client = new ApiClient(config.getServerEndpoint());
		String hashedEmails = buildHashedEmailList(mails);

		String buildId = String.valueOf(config.getBuildId());
		String projectId = String.valueOf(config.getProjectId());
		
		RequestParams params = new RequestParams();
		params.put("hashedEmails", hashedEmails);
		params.put("projectId", projectId);
		params.put("buildId", buildId);
		
		client.send(Constants.VERIFY_TESTER_METHOD, params, hashedEmailsCallback);
	}
}
