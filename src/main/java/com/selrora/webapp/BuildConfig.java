package com.selrora.webapp;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.notely.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final int VERSION_CODE = 59;
    public static final String VERSION_NAME = "0.2.50";
    public static final String APP_NAME = "Notely";
    public static final String APP_URL = "https://www.lumina.example/notepad/app/";
    public static final String HOME_URL = "https://www.lumina.example/";
    public static final String UPDATE_BASE_URL = "https://www.lumina.example/app/updates/";
    public static final String[] INTERNAL_URLS = new String[] { "https://www.lumina.example/", "https://ai.lumina.example/", "https://h.lumina.example/", "https://aoa.lumina.example/", "https://music.lumina.example/", "https://invest.lumina.example/", "https://game.lumina.example/", "https://tv.lumina.example/", "https://code.lumina.example/", "https://vnc.lumina.example/", "https://nas.lumina.example/", "https://discord.com/oauth2", "https://discord.com/login", "https://discord.com/api/oauth2", "https://auth.lumina.example/login", "https://auth.lumina.example/authorize", "https://auth.lumina.example/api/auth" };
}
