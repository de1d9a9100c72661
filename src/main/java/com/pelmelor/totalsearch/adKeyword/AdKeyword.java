/*
 * A plain data holder for one keyword entry: its id, name and rank, display text, image path,
 * contact details and link.
 */
package com.pelmelor.totalsearch.adKeyword;

public class AdKeyword {
    public Long keywordInfoId;
    public String keywordName;
    public Integer rank;
    public String adView;
    public String title;
    public String description;
    public String imagePath;
    public String address;
    public String telNumber;
    public String linkUrl;
}
