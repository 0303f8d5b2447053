package com.valrirex.valrirex.resultbean;

import com.valrirex.valrirex.dbbean.DBUser;

/**
 * Answer of login/login. Its data is kept whole as the current user by SP.
 */
public class LoginResult extends BaseResult {
	private LoginData data;

	public LoginData getData() {
		return data;
	}

	public void setData(LoginData data) {
		this.data = data;
	}

	/**
	 * The logged-in user with the session token.
	 */
	public static class LoginData extends DBUser {
		private String token;
		private String city;
		private int sex;
		private int age;

		public String getToken() {
			return token;
		}

		public void setToken(String token) {
			this.token = token;
		}

		public String getCity() {
			return city;
		}

		public void setCity(String city) {
			this.city = city;
		}

		public int getSex() {
			return sex;
		}

		public void setSex(int sex) {
			this.sex = sex;
		}

		public int getAge() {
			return age;
		}

		public void setAge(int age) {
			this.age = age;
		}
	}
}
