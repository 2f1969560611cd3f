/*
 * Drives two optional progress strips, a top one and a bottom one, each holding a bar and a text
 * label. update writes the same max, progress and "progress / max" text into both strips. It then
 * picks which strip to show from the reader's overlay state. While progress is below max, the top
 * strip shows when the overlay is hidden and the bottom strip when it is shown; otherwise both
 * stay gone.
 */
package com.obnomex.pdf;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.res.ResourceIds;

public final class ReaderOverlayProgress {
   final PdfReaderActivity activity;

   private View topContainer;
   private ProgressBar topProgress;
   private TextView topLabel;
   private View bottomContainer;
   private ProgressBar bottomProgress;
   private TextView bottomLabel;
   private boolean inProgress;

   public ReaderOverlayProgress(PdfReaderActivity activity, int topLayoutId, int bottomLayoutId) {
      this.activity = activity;

      inProgress = false;

      topContainer = activity.findViewById(topLayoutId);

      // A missing container leaves its bar and label null; hide and updateVisibility check the
      // containers before touching them.
      if (topContainer != null) {
         topProgress = (ProgressBar) topContainer.findViewById(ResourceIds.progress_bar);
         topLabel = (TextView) topContainer.findViewById(ResourceIds.progress_text);
      }

      bottomContainer = activity.findViewById(bottomLayoutId);

      if (bottomContainer != null) {
         bottomProgress = (ProgressBar) bottomContainer.findViewById(ResourceIds.progress_bar);
         bottomLabel = (TextView) bottomContainer.findViewById(ResourceIds.progress_text);
      }
   }

   public final void hide() {
      inProgress = false;

      if (topContainer != null) {
         topContainer.setVisibility(View.GONE);
      }

      if (bottomContainer != null) {
         bottomContainer.setVisibility(View.GONE);
      }
   }

   public final void update(final int max, final int progress) {
      // In progress only while progress < max: update(10, 7) shows a strip, update(10, 10) hides
      // both. Unlike hide, this method needs both strips with their bar and label present.
      inProgress = progress < max;

      topProgress.setMax(max);
      topProgress.setProgress(progress);

      bottomProgress.setMax(max);
      bottomProgress.setProgress(progress);

      final StringBuilder s = new StringBuilder(progress + "").append(" / ").append(max);

      topLabel.setText(s.toString());

      bottomLabel.setText(s.toString());

      updateVisibility(activity.isOverlayShown());
   }

   public final void updateVisibility(boolean overlayShown) {
      if (!inProgress) {
         if (topContainer != null) {
            topContainer.setVisibility(View.GONE);
         }

         if (bottomContainer != null) {
            bottomContainer.setVisibility(View.GONE);
         }
      } else {
         if (overlayShown) {
            if (topContainer != null) {
               topContainer.setVisibility(View.GONE);
            }

            if (bottomContainer != null) {
               bottomContainer.setVisibility(View.VISIBLE);
            }
         } else {
            if (topContainer != null) {
               topContainer.setVisibility(View.VISIBLE);
            }

            if (bottomContainer != null) {
               bottomContainer.setVisibility(View.GONE);
            }
         }
      }
   }
}
