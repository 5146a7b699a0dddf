/*
 * Describes one downloadable game package: its primary and up to two fallback URLs, local save and
 * config paths, size, version markers, patch and checksum strings, notification text and status
 * flags, plus a parallel "expan" set of fields for an expansion file. Every field is public and
 * mutable. Each of the five constructors fills a different subset, and the fields it skips keep
 * Java defaults (null, 0, false). Instances are Serializable, so they can be written out whole.
 * toString prints only a few fields, for logging.
 */
package com.solmevo.sdk.must.base;

import java.io.Serializable;

public class GameDetail implements Serializable {
    public int dlResType;// 资源下载方式
    public String gameId;
    public String version;
    public String gameLib;
    public String url;
    /**
     * Set only by the constructors that take backup addresses (the 32-argument one and the
     * dlResType one); null in every other case.
     */
    public String urlBk;
    public String urlBkSecond;
    public String savePath;
    public String cfgPath;
    /**
     * Held as long, but the 11-argument constructor takes an int, so sizes above Integer.MAX_VALUE
     * cannot pass through that constructor.
     */
    public long size;
    public String metaVersion;
    public boolean forceUpdate;
    public int flag;
    public String level;
    public boolean prepay;

    public int patch;
    public String omd5;
    public String nmd5;
    public String dmd5;
    public boolean autodl;
    public boolean isInstall;
    public boolean preDownload;

    public String notifyTitle;
    public String notifyMsg;

    public boolean sign;

    /**
     * The expan* fields are assigned only by the 32-argument constructor; under the other
     * constructors they remain null or 0.
     */
    public String expanOmd5;
    public String expanDmd5;
    public String expanNmd5;
    public long expanSize;
    public String expanUrl;
    public String expanUrlBk;
    public String expanSavePath;
    public int expanPatch;

    @Override
    public String toString() {
        // Prints gameLib under the label "pkg" and leaves out URLs, checksums and sizes, so the
        // log text is compact.
        return "{pkg=" + gameLib + ", cfgPath=" + cfgPath
                + ", savePath=" + savePath
                + ", force=" + forceUpdate + ", inst=" + isInstall + ", predl=" + preDownload + ", flag=" + flag + "}";
    }

    /**
     * Fills only identity, version and flag fields. url, savePath, cfgPath and size stay null or
     * 0, so a savePath null check on such an instance finds no downloaded file.
     */
    public GameDetail(String gameId, String ver, String level, String meta, String lib, int flag, boolean prepay) {
        this.gameId = gameId;
        this.version = ver;
        this.level = level;
        this.metaVersion = meta;
        this.gameLib = lib;
        this.flag = flag;
        this.prepay = prepay;
    }

    /**
     * flag and autodl are written explicitly even though they equal their defaults. The int size
     * is widened to long on assignment.
     */
    public GameDetail(String gid, String pkg, String url, String path, String cfg, int size, String ver, String level, String meta, boolean force, boolean prepay) {
        this.gameId = gid;
        this.gameLib = pkg;
        this.url = url;
        this.savePath = path;
        this.cfgPath = cfg;
        this.size = size;
        this.version = ver;
        this.level = level;
        this.metaVersion = meta;
        this.forceUpdate = force;
        this.autodl = false;
        this.flag = 0;
        this.prepay = prepay;
    }

    /**
     * Parameter "is" becomes isInstall, and title/msg become notifyTitle/notifyMsg. Backup URLs,
     * sign and all expansion fields are left unset.
     */
    public GameDetail(String gid, String pkg, String url, String path, String cfg, long size, String ver, String level, String meta, boolean force, int patch, String omd5, String nmd5, String dmd5, boolean autodl, int flag, String title, String msg, boolean is, boolean preDownload, boolean prepay) {
        this.gameId = gid;
        this.gameLib = pkg;
        this.url = url;
        this.savePath = path;
        this.cfgPath = cfg;
        this.size = size;
        this.version = ver;
        this.level = level;
        this.metaVersion = meta;
        this.forceUpdate = force;
        this.patch = patch;
        this.omd5 = omd5;
        this.nmd5 = nmd5;
        this.dmd5 = dmd5;
        this.autodl = autodl;
        this.flag = flag;

        this.notifyTitle = title;
        this.notifyMsg = msg;

        this.isInstall = is;
        this.preDownload = preDownload;
        this.prepay = prepay;
    }

    /**
     * The only constructor that sets sign and the expansion fields. Note the parameter order: url,
     * urlBk, urlBkSecond come before the save path.
     */
    public GameDetail(String gid, String pkg, String url, String urlBk, String urlBkSecond, String path, String cfg, long size, String ver,
                      String level, String meta, boolean force, int patch, String omd5, String nmd5, String dmd5, boolean autodl, int flag, String title, String msg,
                      boolean is, boolean preDownload, boolean sign, String expanOmd5, String expanDmd5, String expanNmd5, long expanSize, String expanUrl,
                      String expanUrlBk, String expanSavePath, int expanPatch, boolean prepay) {
        this.gameId = gid;
        this.gameLib = pkg;
        this.url = url;
        this.urlBk = urlBk;
        this.urlBkSecond = urlBkSecond;
        this.savePath = path;
        this.cfgPath = cfg;
        this.size = size;
        this.version = ver;
        this.level = level;
        this.metaVersion = meta;
        this.forceUpdate = force;
        this.patch = patch;
        this.omd5 = omd5;
        this.nmd5 = nmd5;
        this.dmd5 = dmd5;
        this.autodl = autodl;
        this.flag = flag;

        this.notifyTitle = title;
        this.notifyMsg = msg;

        this.isInstall = is;
        this.preDownload = preDownload;
        this.sign = sign;

        this.expanOmd5 = expanOmd5;
        this.expanDmd5 = expanDmd5;
        this.expanNmd5 = expanNmd5;
        this.expanSize = expanSize;
        this.expanUrl = expanUrl;
        this.expanUrlBk = expanUrlBk;
        this.expanSavePath = expanSavePath;
        this.expanPatch = expanPatch;
        this.prepay = prepay;
    }

    /**
     * The only constructor that sets dlResType. gameId, gameLib and version stay null, so toString
     * shows "pkg=null".
     */
    public GameDetail(int dlResType, String url, String urlBk, String urlBkSecond, String savePath, int patch,
                      String omd5, String nmd5, String dmd5,
                      boolean prepay) {
        this.dlResType = dlResType;

        this.url = url;
        this.urlBk = urlBk;
        this.urlBkSecond = urlBkSecond;

        this.savePath = savePath;

        this.patch = patch;
        this.omd5 = omd5;
        this.nmd5 = nmd5;
        this.dmd5 = dmd5;
        this.prepay = prepay;
    }
}
