/*
 * Stand-in for VK's captcha SDK result: Success carries the token the check's page gave;
 * Canceled means the window closed without one.
 */
package com.vk.id.captcha.api.data;

public abstract class VKCaptchaResult {
    private VKCaptchaResult() {}

    public static final class Success extends VKCaptchaResult {
        private final String token;

        public Success(String token) { this.token = token; }
        public String getToken() { return token; }
    }

    public static final class Canceled extends VKCaptchaResult {}
}
