package com.obnomex.pdf;

/**
 * The worker of PdfPPDService: runs the queued tasks one after the other until the queue is empty.
 */
final class PpdDownloader extends Thread {

	final PdfPPDService service;

	PpdDownloader(PdfPPDService service) {
		this.service = service;
		start();
	}

	@Override
	public void run() {
		PpdTask task;
		while ((task = service.takeNextTask()) != null) {
			task.run();
		}
	}
}
