/*
 * Holds one analytics record whose fields are all optional and stay null unless set, and which can
 * only be created through the nested Builder. Each Builder setter stores one value and returns the
 * same builder, so calls can be chained in any order before build() copies every value into a new
 * record. The record has getters but no setters, so a built record keeps its values even if the
 * builder is changed and built again afterwards.
 */
package com.zalnovio.app.Analytics;

public class AnalyticsBuilderObject {
	/**
	 * Every field is boxed, so null means "not set"; readers must check for null before unboxing
	 * the Integer and Long values.
	 */
	private Integer category = null;
	private Integer action = null;
	private String pageId = null;
	private String pageLabel = null;
	private String pageType = null;
	private String tabIndex = null;
	private String tabId = null;
	private String schemeType = null;
	private String data = null;
	private String socialId = null;
	private Integer socialProviderType = null;
	private Integer socialActivityType = null;
	private Integer status = null;
	private String pushMessageId = null;
	private String url = null;
	private String slotType = null;
	private String cardId = null;
	private Integer slotIndex = null;
	private Integer slotsCount = null;
	private Long loadingTime = null;
	
	private Long punchTime = null;
	
	/**
	 * Copies each builder field one by one, so a field added to Builder stays null here unless it
	 * is also copied in this constructor.
	 */
	private AnalyticsBuilderObject(Builder builder) {
		this.category = builder.category;
		this.action = builder.action;
		this.pageId = builder.pageId;
		this.pageLabel = builder.pageLabel;
		this.pageType = builder.pageType;
		this.tabIndex = builder.tabIndex;
		this.tabId = builder.tabId;
		this.schemeType = builder.schemeType;
		this.data = builder.data;
		this.socialId = builder.socialId;
		this.socialProviderType = builder.socialProviderType;
		this.socialActivityType = builder.socialActivityType;
		this.status = builder.status;
		this.pushMessageId = builder.pushMessageId;
		this.url = builder.url;
		this.slotType = builder.slotType;
		this.slotIndex = builder.slotIndex;
		this.slotsCount = builder.slotsCount;
		this.cardId = builder.cardId;
		
		this.punchTime = builder.punchTime;
		
		this.loadingTime = builder.loadingTime;
	}

	public Long getLoadingTime() {
		return loadingTime;
	}

	public String getUrl() {
		return url;
	}

	public String getPushMessageId() {
		return pushMessageId;
	}

	public Integer getStatus() {
		return status;
	}

	public Integer getSocialActivityType() {
		return socialActivityType;
	}

	public Integer getSocialProviderType() {
		return socialProviderType;
	}

	public String getSocialId() {
		return socialId;
	}

	public String getSchemeType() {
		return schemeType;
	}

	public String getData() {
		return data;
	}

	public String getTabId() {
		return tabId;
	}

	public String getTabIndex() {
		return tabIndex;
	}

	public String getPageType() {
		return pageType;
	}

	public String getPageLabel() {
		return pageLabel;
	}

	public String getPageId() {
		return pageId;
	}

	public Integer getAction() {
		return action;
	}

	public Integer getCategory() {
		return category;
	}
	
	public Integer getSlotIndex() {
		return slotIndex;
	}
	
	public Integer getSlotsCount() {
		return slotsCount;
	}
	
	public String getCardId() {
		return cardId;
	}
	
	public String getSlotType() {
		return slotType;
	}
	
	public Long getPunchTime() {
		return punchTime;
	}

	/**
	 * Collects values for one record; calling a setter twice keeps the last value, and passing
	 * null clears a value set earlier.
	 */
	public static class Builder {
		private Integer category = null;
		private Integer action = null;
		private String pageId = null;
		private String pageLabel = null;
		private String pageType = null;
		private String tabIndex = null;
		private String tabId = null;
		private String schemeType = null;
		private String data = null;
		private String socialId = null;
		private Integer socialProviderType = null;
		private Integer socialActivityType = null;
		private Integer status = null;
		private String pushMessageId = null;
		private String url = null;
		private String slotType = null;
		private String cardId = null;
		private Integer slotIndex = null;
		private Integer slotsCount = null;
		private Long loadingTime = null;
		
		/**
		 * Timing values are kept as Long with no unit conversion applied anywhere in this class.
		 */
		private Long punchTime = null;

		public Builder category(Integer category) {
			this.category = category;
			return this;
		}

		public Builder action(Integer action) {
			this.action = action;
			return this;
		}

		public Builder pageId(String pageId) {
			this.pageId = pageId;
			return this;
		}

		public Builder pageLabel(String pageLabel) {
			this.pageLabel = pageLabel;
			return this;
		}

		public Builder pageType(String pageType) {
			this.pageType = pageType;
			return this;
		}

		public Builder tabIndex(String tabIndex) {
			this.tabIndex = tabIndex;
			return this;
		}

		public Builder tabId(String tabId) {
			this.tabId = tabId;
			return this;
		}

		public Builder schemeType(String schemeType) {
			this.schemeType = schemeType;
			return this;
		}

		public Builder data(String data) {
			this.data = data;
			return this;
		}

		public Builder socialId(String socialId) {
			this.socialId = socialId;
			return this;
		}

		public Builder socialProviderType(Integer socialProviderType) {
			this.socialProviderType = socialProviderType;
			return this;
		}

		public Builder socialActivityType(Integer socialActivityType) {
			this.socialActivityType = socialActivityType;
			return this;
		}

		public Builder status(Integer status) {
			this.status = status;
			return this;
		}

		public Builder pushMessageId(String pushMessageId) {
			this.pushMessageId = pushMessageId;
			return this;
		}

		public Builder url(String url) {
			this.url = url;
			return this;
		}
		
		public Builder slotIndex(Integer slotIndex) {
			this.slotIndex = slotIndex;
			return this;
		}
		
		public Builder slotsCount(Integer slotsCount) {
			this.slotsCount = slotsCount;
			return this;
		}
		
		public Builder slotType(String slotType) {
			this.slotType = slotType;
			return this;
		}
		
		public Builder cardId(String cardId) {
			this.cardId = cardId;
			return this;
		}
		
		public Builder punchTime(Long punchTime) {
			this.punchTime = punchTime;
			return this;
		}
		
		public Builder loadingTime(Long loadingTime) {
			this.loadingTime = loadingTime;
			return this;
		}

		/**
		 * Each call returns a new record from the current builder values, so one builder can
		 * produce several records that share the values set so far.
		 */
		public AnalyticsBuilderObject build() {
			return new AnalyticsBuilderObject(this);
		}

	}
}
