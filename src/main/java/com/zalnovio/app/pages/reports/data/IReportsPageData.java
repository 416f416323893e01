/*
 * Read-only view of a reports page: a list of report feeds. Each feed has an identity and texts,
 * an optional post button and an ordered list of form controls. Each control has a caption, a
 * type, flags and optional choice items.
 */
package com.zalnovio.app.pages.reports.data;

import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

public interface IReportsPageData extends IPageData<IReportsPageData.IReportFeedData> {
	
	public interface IReportFeedData extends IPageFeedData<Void, Void> {
		
		public String getId();
		public String getVersion();
		public String getName();
		public String getDescription();
		public String getLogoImageUrl();
		public String getSuccessMessage();
		
		public IReportFeedPostButton getPostButton();
		public List<IReportControl> getControlsList();
		
		public interface IReportControl {
			public String getCaption();
			public String getType();
			public String getSubType();
			public String getId();
			public boolean isMandatory();
			public boolean isActive();
			public boolean isMultiple();
			
			public List<IReportControlItem> getItems();
			
			public interface IReportControlItem {
				public String getCaption();
				public String getValue();
				/**
				 * Int code set by the parser: plain item, group label, or item inside a group.
				 */
				public int getType();
			}
		}
		
		public interface IReportFeedPostButton {
			public String getCaption();
		}
	}
}
