package com.dalsabex.platform;

/**
 * RH platform stand-in (a sign-in and billing service that can't be had): the listeners through
 * which the platform reports to the channel adapter.
 */
public class SDKEvent {
    public interface InitListener {
        void onInitSuccessed();

        void onInitFailed(String msg);
    }

    public interface LoginListener {
        void onLoginSuccessed(String username);

        void onLoginFailed(String msg);

        void onLogout();
    }

    public interface LogoutListener {
        void onLogoutSuccess();

        void onLogoutFailed(String msg);
    }

    public interface SwitchAccountListener {
        void onSwitchAccountSuccess(String username);

        void onSwitchAccountFailed(String msg);
    }

    public interface ExitListener {
        void onExited(boolean success);
    }

    public interface PayListener {
        void onPaySuccessed();

        void onPayFailed(String msg);
    }
}
