/*
 * Merges two versions of the same issue. The one with the later pdfUpdate supplies all fields, and
 * on a tie i1 is used when it has release date text. The later mediaJsonUpdate, and the later
 * mediaUpdate together with its mediaSize, then override those fields, and changed reports whether
 * any of the three timestamps differed.
 */
package com.obnomex.p4p.cache2;

public final class MergedIssue extends Issue{
	protected boolean releaseDateDiffers = false;
	protected boolean metaChanged = false;
	protected boolean mediaDiffers = false;
	protected boolean changed = false; 
	
	public MergedIssue(Issue i){
		copyFrom(i);
	}
	
	public MergedIssue(Issue i1, Issue i2){
		long t = i1.pdfUpdate.getTime() - i2.pdfUpdate.getTime();
		if (t != 0){
			changed = true;
			releaseDateDiffers = true;
			if (t > 0){
				copyFrom(i1);
			}else{
				copyFrom(i2);
			}
		}
		else if (i1.releaseDateText != null) {
			copyFrom(i1);
		}
		else {
			copyFrom(i2);
		}
		
		  t = i1.mediaJsonUpdate.getTime()-i2.mediaJsonUpdate.getTime();
		if (t != 0){
			changed = true;
			mediaDiffers = true;
			
			if (t>0){
				super.mediaJsonUpdate = i1.mediaJsonUpdate;
			}else{
				super.mediaJsonUpdate = i2.mediaJsonUpdate;
			}
		}
		 t = i1.mediaUpdate.getTime()-i2.mediaUpdate.getTime();
		 
		if (t != 0){
			changed = true;
			mediaDiffers = true;
			
			if (t>0){
				super.mediaUpdate = i1.mediaUpdate;
				super.mediaSize = i1.mediaSize;
			}else{
				super.mediaUpdate = i2.mediaUpdate;
				super.mediaSize = i2.mediaSize;
			}
		}
	}
	
	public final boolean isChanged(){
		return changed;
	}
}
