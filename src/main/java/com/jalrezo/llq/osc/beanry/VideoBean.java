/*
 * Carries one video into PlayerDialog; id is the key used to find the video's favourite entry.
 */
package com.jalrezo.llq.osc.beanry;

/** One video of the video source: its id, name, picture URL, note and play URL. */
public class VideoBean {
    public String id;
    public String name;
    public String pic;
    public String note;
    public String url;
}
