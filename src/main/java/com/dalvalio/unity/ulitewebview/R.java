package com.dalvalio.unity.ulitewebview;

public final class R {
	private R() {
	}

	public final static class drawable {
		public final static int common_btn_05 = 2130771970;
		public final static int common_btn_explor = 2130771971;
		public final static int common_img_topdikuang01 = 2130771972;
		public final static int btn_backbg_01 = 2130771969;
		public final static int main_btn_back = 2130771974;

		private drawable() {

		}
	}

	public final static class id {
		public final static int BtnBrowser = 2130837504;
		public final static int GoBack = 2130837505;

		private id() {

		}
	}

	public final static class layout {
		public final static int activity_webview = 2130903040;

		private layout() {

		}
	}

	public final static class string {
		public final static int app_name = 2131034112;

		private string() {

		}
	}

}
