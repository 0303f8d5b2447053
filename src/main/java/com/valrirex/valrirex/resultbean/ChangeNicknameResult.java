/*
 * Server answer with just a status and message.
 */
package com.valrirex.valrirex.resultbean;

public class ChangeNicknameResult extends BaseResult {
}
