/*
 * Drives a label printer through one shared instance. connect matches the device name against a
 * table of name prefixes and hands all drawing to a CPCL or ZPL driver built from the matched
 * options. open must run first: it stores the Context used for template loading and cache
 * clearing, checks the license, restores the saved name and address, and reconnects if needed.
 * printLabel loads a JSON template from the cache directory or an HTTP server, checks its size,
 * runs each command with {{ .path }} placeholders filled from caller data, then prints.
 */
package com.jalmero.spirit;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Printer {
    // Base URL for template downloads; getTpl appends the template id and "&t=" directly, so the
    // id must fit the query string as is.
    private static String tp_svr_url = "http://templates.example/api/load-template?id=";
    // Created eagerly, so every caller of getInstance shares the same connection, driver and
    // cached Context.
    private static Printer instance = new Printer();
    private String bluetooth_connect_ip;
    private String bluetooth_connect_name;
    private Context mContext;
    static {
        // Must load before any native coordinate method is called; if the library is missing,
        // class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }
    private native int getN(int n);
    private native int getNx(int n);
    private native int getNy(int n);
    private native int getX(int n);
    private native int getY(int n);


    // Copied from the matched PrnOpt in connect.
    private float dpmm;
    // Chosen in connect from the matched entry's instruction set; every print call goes through
    // it, so nothing can print before a successful connect.
    private IPrinterDrv drv;

    private final String TAG="SPIRIT";

    private PrnOpt cur_prn_opt;
    private int font_wsize;
    private int font_hsize;
    private DIR font_dir;
    // Offsets and scales are reset to 0 and 1.0 on every connect.
    private float x_off;
    private float y_off;
    private float x_scale;
    private float y_scale;
    private String font;
    private ConnectState conn_state;
    // Set by open; when false, getTpl ignores an existing cache file but still overwrites it after
    // downloading.
    private boolean useCache;

    //提供给模板解析命令使用获取模板数据用
    class PrnCmd{
        public String cmd;
        public JSONObject data;
        public PrnCmd(JSONObject cmdstr){
            cmd = cmdstr.optString("cmd");
            data= cmdstr.optJSONObject("data");
        }

        /**
         * Returns 0 when the key is missing or not numeric, so absent coordinates become 0.
         */
        public int getInt(String name){
            return data.optInt(name);
        }

        public String getString(String name){
            return data.optString(name);
        }

        /**
         * Unlike getString(name), this tells a missing key apart from a present empty one, letting
         * callers supply a default such as the barcode type.
         */
        public String getString(String name,String def){
            if(data.has(name)){
                return data.optString(name);
            }
            return def;
        }

        public boolean hasParam(String name){
            return data.has(name);
        }

        /**
         * Used by RunCmd to replace "text" or "c" with a rendered template before dispatch; a
         * failed put is only logged.
         */
        public void set(String name,String value){
            try {
                data.put(name,value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    public final String CMD_OPEN ="Open";
    public final String CMD_CLOSE="Close";
    public final String CMD_NEWLABEL="NewLabel";
    public final String CMD_TEXT ="Text";
    public final String CMD_TEXT_EX ="TextEx";
    public final String CMD_TEXT_AREA="TextArea";
    public final String CMD_SET_FONT ="SetFont";
    public final String CMD_RECT="Rect";
    public final String CMD_LINE="Line";
    public final String CMD_BARCODE_1D="Barcode1D";
    public final String CMD_BARCODE_2D="Barcode2D";
    public final String CMD_IMAGE="Image";
    public final String CMD_GROUP="Group";


    // Font size and font code pairs handed to CPCL printers as font_tab.
    static List<Pair<Integer,String>> cpcl_font_tab = new ArrayList<Pair<Integer, String>>() {
        {
            add(new Pair<Integer, String>(16, "55"));
            add(new Pair<Integer, String>(20, "3"));
            add(new Pair<Integer, String>(24, "7"));
            add(new Pair<Integer, String>(28, "28"));
            add(new Pair<Integer, String>(32, "4"));
        }
    };

    public static final class State{
        public ConnectState connect;
        public boolean noPaper;
        public boolean headerOpen;
    }

    public enum BAR_DIR {HT,VT};
    public enum DIR {Normal,Mirror,Virtical,VirMirror};
    public enum ConnectState {CONNECTED,DISCONNECTED}
    public enum INS_SET {CPCL,ZPL}
    // Printer capabilities. Width and length are stored in tenths of a millimetre and dpmm in dots
    // per millimetre, e.g. 203 dpi and 72 mm give dpmm of about 7.99 and width 720.
    public static class PrnOpt {
        public int width;
        public int length;
        public int max_mag;
        public float dpmm;
        public INS_SET ins_set;
        public String font;
        public List<Pair<Integer,String>> font_tab;
        public PrnOpt(float dpi,float width_mm,float len_mm,INS_SET ins,List<Pair<Integer,String>> f,int nmag){
            dpmm=dpi/25.4f;
            this.width =(int)width_mm*10;
            this.length=(int)len_mm*10;
            ins_set = ins;
            font_tab=f;
            max_mag = nmag;

        }
        public PrnOpt(float dpi,float width_mm,float len_mm,INS_SET ins,String f){
            dpmm=dpi/25.4f;
            this.width =(int)width_mm*10;
            this.length=(int)len_mm*10;
            ins_set = ins;
            font=f;
        }
        public PrnOpt(float dpi,float width_mm,float len_mm,INS_SET ins){
            dpmm=dpi/25.4f;
            this.width =(int)width_mm*10;
            this.length=(int)len_mm*10;
            ins_set = ins;
        }
        /**
         * Leaves every field at its default, so addPrinter callers must fill in the options
         * themselves.
         */
        public PrnOpt(){

        }
    }

    // Keys are name prefixes, not full names: connect selects an entry when the device name starts
    // with its key. A length of 0 means no length limit in printLabel.
    private static final Map<String, PrnOpt> SupportedPrinters = new HashMap<String, PrnOpt>() {
        {
            put("QR-386Y", new PrnOpt(203,72,0, INS_SET.CPCL,cpcl_font_tab,4));
            put("HM-Z3", new PrnOpt(203,72,0, INS_SET.CPCL,cpcl_font_tab,4));
            put("HM-T3", new PrnOpt(203,72,0, INS_SET.CPCL,cpcl_font_tab,4));
            put("BTP-P33", new PrnOpt(203,76,0, INS_SET.CPCL,cpcl_font_tab,4));
            put("BTP-P36", new PrnOpt(203,76,0, INS_SET.ZPL,"GB2312"));
            put("UPN80I", new PrnOpt(203, 76, 0, INS_SET.CPCL, cpcl_font_tab, 4));
        }
    };


    // Adds or replaces an entry; only later connect calls see it.
    public static void addPrinter(String name,int dpi,int width_mm,int len_mm,INS_SET ins_set,String font){
        SupportedPrinters.put(name,new PrnOpt(dpi,width_mm,len_mm,ins_set,font));
    }

    public static void addPrinter(String name, PrnOpt po){
        SupportedPrinters.put(name,po);
    }

    public static void setUrl(String url){
        tp_svr_url = url;
    }

    private Printer() {
    }

    public static Printer getInstance(){
        return instance;
    }

    // The address is stored before the lookup, so reconnect reuses it even when this call fails.
    // If several keys prefix the name, the last one met in HashMap iteration order wins.
    // conn_state becomes CONNECTED only after drv.connect returns without throwing.
    public void connect(String name,String address) throws IOException {
        bluetooth_connect_ip=address;
        bluetooth_connect_name=name;
        boolean pt=false;
        for (Map.Entry<String, PrnOpt> entry : SupportedPrinters.entrySet()) {
            if(bluetooth_connect_name.indexOf(entry.getKey())==0){
                cur_prn_opt = entry.getValue();
                if(cur_prn_opt.ins_set==INS_SET.CPCL) {
                    drv = new CPCLDrv(this,cur_prn_opt);
                }else{
                    drv = new ZPLDrv(this,cur_prn_opt);
                }
                pt = true;
            }
        }
        // No key was a prefix of the name, so no driver exists for it.
        if(!pt)
            throw new IOException("unsupported printer " + name);
        x_off=0;
        x_scale=1.0f;
        y_off=0;
        y_scale=1.0f;
        dpmm=cur_prn_opt.dpmm;
        font=cur_prn_opt.font;
        font_dir=DIR.Normal;
        drv.connect(name,address);
        conn_state = ConnectState.CONNECTED;
    }

    // Retries with the stored name and address and turns any failure into false.
    public boolean reconnect(){
        try {
            connect(bluetooth_connect_name,bluetooth_connect_ip);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void disconnect() throws IOException {
        drv.disconnect();
        conn_state = ConnectState.DISCONNECTED;
    }

    public boolean isConnected(){
        return (conn_state==ConnectState.CONNECTED);
    }

    // Reads the saved name and address only while no name is held, so a name set by connect is
    // never replaced from preferences.
    public boolean isConfiged(Context context){
        if(bluetooth_connect_name==null||bluetooth_connect_name.isEmpty()) {
            loadPreferences(context);
            Log.d(TAG,bluetooth_connect_ip+bluetooth_connect_name);
            if(bluetooth_connect_name==null||bluetooth_connect_name.isEmpty())
                return false;
            else
                return true;
        }
        return true;
    }

    public String getName() {
        return bluetooth_connect_name;
    }

    // When disconnected the driver is not asked; before any connect, conn_state is still null and
    // is reported as such.
    public State getState(){
        State state = new State();

        if(!isConnected()){
            state.connect = conn_state;
            state.noPaper = false;
            state.headerOpen = false;
            return state;
        }else
            return drv.getState();
    }

    // Order matters: mContext and useCache are stored before the checks, so getTpl and clearCache
    // work even when open returns false. Returns false for a failed license check, missing
    // configuration or failed reconnect; otherwise returns the driver's initPrinter result.
    public boolean open(Context context,boolean use_cache) throws SpiritException, IOException {

        mContext = context;
        useCache = use_cache;
        if(!License.check(context)) {
            return false;
        }
        if(!isConfiged(context))
            return false;
        if(!isConnected()) {
            if(!reconnect()) {
                return false;
            }
        }
        return drv.initPrinter();
    }

    private void loadPreferences(Context context) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PRINTER_PREF, Context.MODE_MULTI_PROCESS);
        bluetooth_connect_name  = sp.getString("name",null);
        bluetooth_connect_ip = sp.getString("address",null);
        Log.d(TAG,"Load Preferences"+bluetooth_connect_ip+bluetooth_connect_name);
    }

    private final String PRINTER_PREF ="spirit_printer";
    // commit writes synchronously, so the values are on disk when this returns.
    public void savePreferences(Context context){
        SharedPreferences.Editor edit = context.getApplicationContext().getSharedPreferences(PRINTER_PREF,Context.MODE_MULTI_PROCESS).edit();
        edit.putString("name",bluetooth_connect_name);
        edit.putString("address",bluetooth_connect_ip);
        edit.commit();

    }

    public boolean initLabel(int width,int length) {

        return drv.initLabel(width,length);

    }

    public boolean printRectangle(int x,int y,int width,int height,int linewidth){
        return drv.printRectangle(x,y,width,height,linewidth);
    }

    public boolean printLine(int x1,int y1,int x2,int y2,int linewidth){
        return drv.printLine(x1,y1,x2,y2,linewidth);
    }

    public boolean printText(int x,int y,String font,String text,DIR dir,int wsize,int hsize,int rot){
        return drv.printText(x,y,text,font,dir,wsize,hsize,rot);
    }

    public boolean printBarcodeQR(){
        return drv.printBarcodeQR();
    }

    // dir is an index into BAR_DIR: 0 is HT and 1 is VT; any other value throws
    // ArrayIndexOutOfBoundsException.
    public boolean printBarcode1D(int x,int y,String type,int dir,String cont,int height,String align,int n,int w){
        BAR_DIR bar_dir = BAR_DIR.values()[dir];
        return drv.printBarcode1D(x,y,type,bar_dir,cont,height,align,n,w);
    }

    public boolean print(){
        return drv.print();
    }



    // Does nothing before open has stored a Context. The leading slash is dropped from the prefix
    // because getName returns only the file name, so files such as TP42 are deleted.
    static public void clearCache(){
        if(instance.mContext==null)
            return;
        for (File f : instance.mContext.getCacheDir().listFiles()) {
            if(f.getName().startsWith(instance.TP_CACHE_PREFIX.substring(1)))
                f.delete();
        }
    }

    public void printLabel(String tpl_id, JSONObject data) throws SpiritException {
        printLabel(getTpl(tpl_id),data);
    }

    // Expects "tpinfo" with width and height and a "data" array of commands. Entries that are not
    // JSON objects are skipped silently, and the rest run in array order before one final print.
    public void printLabel(JSONObject jtplLoad, JSONObject data) throws SpiritException {
        JSONObject jtplInfo = jtplLoad.optJSONObject("tpinfo");
        int width=jtplInfo.optInt("width");
        int len=jtplInfo.optInt("height");
        // A printer length of 0 accepts any template height; width is always checked.
        if(width>cur_prn_opt.width||(len>cur_prn_opt.length&&cur_prn_opt.length!=0)) {
            throw new SpiritException(SpiritException.Errors.TPL_WIDTH_ERROR,mContext.getString(R.string.TPL_WIDTH_ERROR));
        }
        initLabel(getN(width), getN(len));
        JSONArray jPrn = jtplLoad.optJSONArray("data");
        for (int i = 0; i < jPrn.length(); i++) {
            try {
                PrnCmd cmd = new PrnCmd(jPrn.getJSONObject(i));
                RunCmd(cmd,data);
            } catch (JSONException e) {
            }
        }
        print();
    }

    // Cache file path is cacheDir + "/TP" + id, e.g. id 42 gives .../cache/TP42.
    private JSONObject getTpl(String tpl_id) throws SpiritException {

        File tpl_cache = new File(mContext.getCacheDir().getPath()+TP_CACHE_PREFIX+tpl_id);
        // Rejects ids whose canonical path leaves the cache directory, such as one containing
        // "../".
        if(!isInCacheDir(tpl_cache))
            throw new SpiritException(SpiritException.Errors.TPL_LOAD_ERROR,mContext.getString(R.string.TPL_LOAD_ERROR));
        if(useCache&&tpl_cache.exists()){
            try (FileInputStream in = new FileInputStream(tpl_cache)) {
                return new JSONObject(isToString(in));
            } catch (Exception e) {
                e.printStackTrace();
                tpl_cache.delete();
            }
        }

        HttpURLConnection urlConnection=null;
        try {
            String strUrl=tp_svr_url+tpl_id+"&t=";
            Log.d(TAG,"http get url="+strUrl);
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestMethod("GET");
            InputStream in = urlConnection.getInputStream();
            String strOut=isToString(in);
            JSONObject jtplLoad  = new JSONObject(strOut);
            String rc = jtplLoad.optString("rc");
            // This SpiritException is not caught by the JSONException or IOException handlers
            // below, so it reaches the caller; finally still closes the connection.
            if("ERR".equals(rc))
                throw new SpiritException(SpiritException.Errors.TPL_LOAD_ERROR,mContext.getString(R.string.TPL_LOAD_ERROR));
            // A failed cache write is only logged; the downloaded template is still returned.
            try (FileOutputStream out = new FileOutputStream(tpl_cache)) {
                out.write(strOut.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return jtplLoad;
        } catch (JSONException e) {
            Log.w(TAG,"");
            throw new SpiritException(SpiritException.Errors.TPL_CONT_ERROR,mContext.getString(R.string.TPL_CONT_ERROR));
        } catch (IOException e) {
            String errstr="IO error";
            try {
                if (urlConnection != null)
                    errstr="" + urlConnection.getResponseCode() +"  " +urlConnection.getResponseMessage()+"\n"+
                        isToString(urlConnection.getErrorStream());
            } catch (IOException ee) {
            }
            Log.w(TAG,errstr);
            throw new SpiritException(SpiritException.Errors.TPL_LOAD_ERROR,mContext.getString(R.string.TPL_LOAD_ERROR));
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    // Compares canonical paths so "..", "." and symlinks are resolved first; the separator is
    // appended so a sibling directory whose name merely starts with the cache path does not match.
    private boolean isInCacheDir(File f) {
        try {
            String base = mContext.getCacheDir().getCanonicalPath();
            return f.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // Reads the whole stream in 4096-byte chunks and decodes the bytes once at the end, so
    // multi-byte UTF-8 characters split across chunks stay intact.
    private String isToString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toString("UTF-8");
    }

    private final String TP_CACHE_PREFIX ="/TP";
    private final String tp_svr_url_def = "http://templates.example/api/load-template?id=";

    // Replaces {{ expr }} placeholders in a string with values from a JSON object; text outside
    // placeholders is copied unchanged.
    public static class Template {
        JSONObject vars;
        final String sTag="\\{\\{";
        final String eTag="\\}\\}";
        String tpl;
        Template(String _tpl){
            tpl=_tpl;
        }

        /**
         * Only dotted paths resolve; anything else, or a missing intermediate key, gives an empty
         * string. Example: " .user.name " trims to ".user.name" and splits into ["", "user",
         * "name"]; the loop moves into vars.user when it exists and returns its "name" string.
         */
        private String getVar(String var){
            var=var.trim();
            String vps[] =var.split("\\.");
            if(!var.startsWith(".") || vps.length<2)
                return "";
            JSONObject jvar = this.vars;
            String sVar=vps[1];
            for (int ii=2;ii<vps.length;ii++){
                if(jvar.has(vps[ii-1])){
                    jvar=jvar.optJSONObject(vps[ii-1]);
                    sVar=vps[ii];
                }else {
                    return "";
                }
            }
            return jvar.optString(sVar);
        }

        /**
         * Splitting on "{{" gives each placeholder with its trailing text; splitting that on "}}"
         * with limit -1 keeps empty parts. Example: "Hi {{ .n }}!" gives ["Hi ", " .n }}!"], then
         * [" .n ", "!"], so "Hi " + value of n + "!" is output. A piece with no "}}" is copied
         * literally.
         */
        String exec(JSONObject vars){
            this.vars=vars;
            StringBuffer outStr=new StringBuffer();
            String sp[] = tpl.split(sTag);
            for (String vp:sp){
                String vv[] =vp.split(eTag,-1);
                if(vv.length==1)
                    outStr.append(vv[0]);
                else{
                    outStr.append(getVar(vv[0]));
                    for(int j=1;j<vv.length;j++){
                        outStr.append(vv[j]);
                    }
                }
            }
            return outStr.toString();
        }
    }

    public String apply_template(String template,JSONObject data){

        Template tpl = new Template(template);
        return tpl.exec(data);
    }

    // Uses the current font, sizes and direction with rotation 0; "o", when present, is an index
    // into DIR: 0 Normal, 1 Mirror, 2 Virtical, 3 VirMirror.
    public boolean Text(PrnCmd cmd){
        int x =getX(cmd.getInt("x"));
        int y =getY(cmd.getInt("y"));
        int w =font_wsize;
        int h =font_hsize;
        String font=this.font;
        String text= cmd.getString("text");
        DIR dir = font_dir;
        if(cmd.hasParam("o"))
            dir = DIR.values()[cmd.getInt("o")];
        return printText(x,y,font,text,dir,w,h,0);

    }

    // Optional "fh" and "fw" override the current sizes after native conversion, and "f" overrides
    // the font. A missing "r" gives rotation 0.
    public boolean TextEx(PrnCmd cmd){

        int x =getX(cmd.getInt("x"));
        int y =getY(cmd.getInt("y"));
        int w =font_wsize;
        int h =font_hsize;
        int r = 0;

        String font=this.font;

        if(cmd.hasParam("fh"))
            h= getNy(cmd.getInt("fh"));

        if(cmd.hasParam("fw"))
            w= getNx(cmd.getInt("fw"));

        if(cmd.hasParam("f"))
            font = cmd.getString("f");

        // On CPCL printers the font is always "1", whatever "f" says.
        if(cur_prn_opt.ins_set==INS_SET.CPCL){
            font="1";
        }
        String text= cmd.getString("text");
        DIR dir = font_dir;
        if(cmd.hasParam("o"))
            dir = DIR.values()[cmd.getInt("o")];
        r= cmd.getInt("r");
        return printText(x,y,font,text,dir,w,h,r);

    }

    // Position goes through getX/getY and size through getNx/getNy, while the line width "l"
    // reaches the driver unconverted.
    public boolean Rect(PrnCmd cmd){
        int x = cmd.getInt("x");
        int y = cmd.getInt("y");
        int w = cmd.getInt("w");
        int h = cmd.getInt("h");
        int l = cmd.getInt("l");
        x = getX(x);
        y=getY(y);
        w=getNx(w);
        h=getNy(h);
        return drv.printRectangle(x,y,w,h,l);
    }

    public boolean Line(PrnCmd cmd){
        int x1 = getX(cmd.getInt("sx"));
        int y1 = getY(cmd.getInt("sy"));
        int x2 = getX(cmd.getInt("ex"));
        int y2 = getY(cmd.getInt("ey"));
        int l = cmd.getInt("l");
        return drv.printLine(x1,y1,x2,y2,l);
    }

    // The converted "w" only shifts the position; the driver always receives a fixed module width
    // of 3 and centre alignment. Height is converted with getNx, like the horizontal values.
    public boolean Barcode1D(PrnCmd cmd){
        int x = getX(cmd.getInt("x"));
        int y = getY(cmd.getInt("y"));
        int n = getNx(cmd.getInt("n"));
        int h = getNx(cmd.getInt("h"));
        int w = getNx(cmd.getInt("w"));
        int rot= cmd.getInt("o");

        BAR_DIR dir = BAR_DIR.values()[cmd.getInt("o")];

        // A vertical barcode is moved down by the converted width.
        if(rot==BAR_DIR.VT.ordinal()) {
            y+=w;
        }

        String type= cmd.getString("t","Code128");
        String content=cmd.getString("c");
        String align = "AlignCenter";
        int wb =3;

        return drv.printBarcode1D(x,y,type,dir,content,h,align,n,wb);
    }

    // A "tp" parameter is rendered with data and stored as "text" or "c" before dispatch,
    // overwriting any literal value. Commands that draw nothing here, and unknown commands, return
    // true so printLabel continues.
    public boolean RunCmd(PrnCmd cmd, JSONObject data){
        switch (cmd.cmd) {
            case CMD_OPEN:
                break;
            case CMD_CLOSE:
                break;
            case CMD_NEWLABEL:
                break;
            case CMD_TEXT:
                if (cmd.hasParam("tp"))
                    cmd.set("text",apply_template(cmd.getString("tp"),data));
                return Text(cmd);
            case CMD_TEXT_EX:
                if (cmd.hasParam("tp"))
                    cmd.set("text",apply_template(cmd.getString("tp"),data));
                return TextEx(cmd);
            case CMD_TEXT_AREA:
                if (cmd.hasParam("tp"))
                    cmd.set("text",apply_template(cmd.getString("tp"),data));
                if (cmd.hasParam("tp"))
                    cmd.set("c",apply_template(cmd.getString("tp"),data));
                return TextEx(cmd);
            case CMD_SET_FONT:
                break;
            case CMD_RECT:
                return Rect(cmd);
            case CMD_LINE:
                return Line(cmd); 
            case CMD_BARCODE_1D:
                if (cmd.hasParam("tp"))
                    cmd.set("c",apply_template(cmd.getString("tp"),data));
                return Barcode1D(cmd);
            case CMD_BARCODE_2D:
                if (cmd.hasParam("tp"))
                    cmd.set("c",apply_template(cmd.getString("tp"),data));
                return Rect(cmd);
            case CMD_IMAGE:
                break;
        }
        return true;
    }
}
