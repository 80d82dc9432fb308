package com.selrora.webapp;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.notely.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final int VERSION_CODE = 59;
    public static final String VERSION_NAME = "0.2.50";
    public static final String APP_NAME = "Notely";
    public static final String APP_URL = "https://www.notely.example/notepad/app/";
    public static final String HOME_URL = "https://www.notely.example/";
    public static final String UPDATE_BASE_URL = "https://www.notely.example/app/updates/";
    public static final String[] INTERNAL_URLS = new String[] { "https://www.notely.example/", "https://ai.notely.example/", "https://h.notely.example/", "https://aoa.notely.example/", "https://music.notely.example/", "https://invest.notely.example/", "https://game.notely.example/", "https://tv.notely.example/", "https://code.notely.example/", "https://vnc.notely.example/", "https://nas.notely.example/", "https://discord.com/oauth2", "https://discord.com/login", "https://discord.com/api/oauth2", "https://auth.notely.example/login", "https://auth.notely.example/authorize", "https://auth.notely.example/api/auth" };
}
