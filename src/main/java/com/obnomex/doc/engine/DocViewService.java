package com.obnomex.doc.engine;

/**
 * The viewer's link to the page services: attach binds it to the viewer screen whose document
 * they serve.
 */
final class DocViewService
{
  private DocViewActivity activity;

  final void attach(DocViewActivity activity)
  {
    this.activity = activity;
  }
}
