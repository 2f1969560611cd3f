/*
 * Dialog click listener holding an owner a and a JSON array; on click it calls a.a(), passes the
 * owner's c with "[]" to h.a, then hands the array to one of two static helpers of a, chosen by
 * two y.a checks on a weak reference to c.
 */
package net.hockeyapp.android.d;

import android.content.DialogInterface;

import java.lang.ref.WeakReference;

import net.hockeyapp.android.y;

import org.json.JSONArray;

final class c implements DialogInterface.OnClickListener
{
  final a b;
  final JSONArray a_3;

  c(a dialog, JSONArray array)
  {
    this.b = dialog;
    this.a_3 = array;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    a.a();
    net.hockeyapp.android.e.h.a(this.b.c, "[]");
    WeakReference weakContext = new WeakReference(this.b.c);

    if ((y.a()) && (y.a(weakContext)))
      a.access$2600(this.b, this.a_3);
    else {
      a.access$2700(this.b, this.a_3, false);
    }
  }
}
