/*
 * Holds a gd:when start time attribute; the no-argument constructor sets it to an empty string.
 */
package com.galsanor.tasks.calendar.model.tag;

import com.google.api.client.util.Key;

public class WhenTag {
	
	@Key("@startTime")
	public String startTime;
	
	public WhenTag(String whenTime){
		startTime = whenTime;
	}
	
	public WhenTag(){
		startTime = "";
	}

}
