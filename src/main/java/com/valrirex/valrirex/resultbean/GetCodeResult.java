package com.valrirex.valrirex.resultbean;

/**
 * Answer of login/sms: the code that was sent, compared on the client.
 */
public class GetCodeResult extends BaseResult {
	private GetCodeData data;

	public GetCodeData getData() {
		return data;
	}

	public void setData(GetCodeData data) {
		this.data = data;
	}

	public static class GetCodeData {
		private String code;

		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}
	}
}
