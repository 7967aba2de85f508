/*
 * Routes a Play Tasks success result by kind: kind 0 casts target to TavlaActivity and the result
 * to AppUpdateInfo for forwardUpdateInfo, and every other kind hands both to
 * AndroidAppSetIdDataSource.a.
 */
package com.lanreza;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.unity3d.ads.core.data.datasource.AndroidAppSetIdDataSource;

import u8.ResultContinuation;

public final class TaskSuccessListener
        implements OnSuccessListener {

  public final int kind;
  public final Object target;

  public TaskSuccessListener(final Object target, final int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onSuccess(final Object o) {
    // Target and result types must match the kind, or the casts throw ClassCastException.
    switch(kind)
    {
      case 0:
      {
        TavlaActivity.forwardUpdateInfo((TavlaActivity) this.target, (AppUpdateInfo) o);
      }
      return;


      default: {
        AndroidAppSetIdDataSource.a((ResultContinuation) this.target, o);
        return;
      }
    }
  }
}
