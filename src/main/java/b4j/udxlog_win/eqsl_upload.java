/*
 * Uploads two lists of ADIF record lines to eQSL's ImportADIF page, the "Home" list under the
 * first account and the "Port" list under the second, and hands a summary of added and duplicate
 * records to main. _eqsl_service_start runs the two lists in turn through Upload_Liste, which
 * writes the records into one temp ADIF file in chunks and posts each chunk through UploadFile,
 * whose server reply ParseHTML scans to add to the shared counters. Each step reports completion
 * by a delayed call to a *_Fin sub, and the waiting caller resumes from a Wait For on that event
 * name, so the empty _upload_liste_fin, _uploadfile_fin and _jobdone subs only give those events a
 * name. The credentials, _adif_header and both lists are only read here, so they must be set
 * before the service starts.
 */
package b4j.udxlog_win;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.StringBuilderWrapper;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.JFX;

import b4j.example.cssutils;
import b4j.example.dateutils;

import java.util.regex.Pattern;

public class eqsl_upload {
	
	public static eqsl_upload mostCurrent;
	public static BA ba;
    public static Common __c;
    public static JFX _fx;
    public static String _eqsl_pw_1;
    public static String _eqsl_user_1;
    public static String _eqsl_pw_2;
    public static String _eqsl_user_2;
    /**
     * Shared by every resumable sub in the module; _countqsos counts records in the chunk now
     * open, _countuploaded counts records written across both lists, and _countmengeupload holds
     * the total of both lists for the progress text.
     */
    public static int _successcounter;
    public static int _dupcounter;
    public static int _countqsos;
    public static int _countmengeupload;
    public static int _countuploaded;
    /**
     * Written at the top of every chunk file so that each uploaded file carries its own ADIF
     * header.
     */
    public static List _adif_header;
    public static List _liste_home;
    public static List _liste_port;
	public static cssutils _cssutils;
	public static dateutils _dateutils;
	public static main _main;
	public static servicemodul _servicemodul;
	public static dbutils _dbutils;
	public static service_zusatz_info _service_zusatz_info;
	public static comaputilities _comaputilities;
	public static dxcc_modul _dxcc_modul;
	public static get_gma_refs _get_gma_refs;
	public static gpx_modul _gpx_modul;
	public static gpx_service _gpx_service;
	public static karte _karte;
	public static loc_service _loc_service;
	public static logcheck _logcheck;
	public static merge_service _merge_service;
	public static setup _setup;
	public static starter _starter;
	public static b4xcollections _b4xcollections;
	public static b4xpages _b4xpages;
	public static httputils2service _httputils2service;
	public static xuiviewsutils _xuiviewsutils;

	static {
		mostCurrent = new eqsl_upload();
		ba = new FxBA("b4j.udxlog_win", "b4j.udxlog_win.eqsl_upload", null);
        ba.loadHtSubs(eqsl_upload.class);
        if (ba.getClass().getName().endsWith("ShellBA")) {
    		 ba.raiseEvent2(null, true, "SHELL", false);
    		 ba.raiseEvent2(null, true, "CREATE", true, "b4j.udxlog_win.eqsl_upload", ba);
        }
        _eqsl_pw_1 = "";
        _eqsl_user_1 = "";
        _eqsl_pw_2 = "";
        _eqsl_user_2 = "";
	}
	
	public static Class<?> getObject() {
		return eqsl_upload.class;
	}

public static void  _eqsl_service_start() throws Exception{
// The sub is created with a null parent; the parent.X reads in the other subs reach static fields,
// which Java resolves by type, so the null is never dereferenced.
ResumableSub_eQSL_Service_Start rsub = new ResumableSub_eQSL_Service_Start(null);
rsub.resume(ba, null);
}
public static class ResumableSub_eQSL_Service_Start extends BA.ResumableSub {
public ResumableSub_eQSL_Service_Start(eqsl_upload parent) {
this.parent = parent;
}
eqsl_upload parent;
boolean _erfolg = false;
StringBuilderWrapper _txtret = null;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
Common.LogImpl("0108331009","Start Sevice eQSL",0);
// These counters are module-level and ParseHTML adds to them across both lists, so they are reset
// here, once per service run; Upload_Liste starts _countqsos again for each list.
_successcounter = 0;
_dupcounter = 0;
_countqsos = 0;
_countuploaded = 0;
_countmengeupload = _liste_home.getSize()+_liste_port.getSize();
if (true) break;

case 1:
this.state = 6;
// no second account configured: use the first one
if ((_eqsl_user_2).equals("")) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 6;
_eqsl_user_2 = _eqsl_user_1;
if (true) break;

case 6:
this.state = 7;
if (true) break;

case 7:
this.state = 12;
if ((_eqsl_pw_2).equals("")) { 
this.state = 9;
}if (true) break;

case 9:
this.state = 12;
_eqsl_pw_2 = _eqsl_pw_1;
if (true) break;

case 12:
this.state = 13;
// The call is queued rather than made directly, so the Wait For on the next line is registered
// before Upload_Liste can raise its Fin event.
Common.CallSubDelayed3(ba,eqsl_upload.getObject(),"Upload_Liste",_liste_home,"Home");
Common.WaitFor("upload_liste_fin", ba, this, null);
// Resumption lands in state 21 with result[0] holding the boolean that Upload_Liste passed to
// Upload_liste_Fin.
this.state = 21;
return;
case 21:
this.state = 13;
_erfolg = (Boolean) result[0];
Common.LogImpl("0108331030"," Upload Home erfolgt: "+BA.ObjectToString(_erfolg),0);
 if (true) break;

case 13:
this.state = 16;
// The Port list is only uploaded when the Home upload succeeded; otherwise _erfolg stays false and
// the credential error text is added below.
if (_erfolg) { 
this.state = 15;
}if (true) break;

case 15:
this.state = 16;
Common.CallSubDelayed3(ba,eqsl_upload.getObject(),"Upload_Liste",_liste_port,"Port");
Common.WaitFor("upload_liste_fin", ba, this, null);
this.state = 22;
return;
case 22:
this.state = 16;
_erfolg = (Boolean) result[0];
Common.LogImpl("0108331034"," Upload Port erfolgt: "+BA.ObjectToString(_erfolg),0);
 if (true) break;

case 16:
this.state = 17;
_txtret = new StringBuilderWrapper();
_txtret.Initialize();
// For example, 180 added and 20 duplicates with lists of 150 and 100 records gives "Verarbeitet:
// 200 von 250".
_txtret.Append("\n<BR>Add Success: "+Common.SmartStringFormatter("",_successcounter)+"\n<BR>Dups: "+Common.SmartStringFormatter("",_dupcounter)+"\n<BR>Verarbeitet: "+Common.SmartStringFormatter("",_dupcounter+_successcounter)+" von "+Common.SmartStringFormatter("",_liste_home.getSize()+_liste_port.getSize())+"\t\n");
 if (true) break;

case 17:
this.state = 20;
if (_erfolg==anywheresoftware.b4a.keywords.Common.False) { 
this.state = 19;
}if (true) break;

case 19:
this.state = 20;
_txtret.Append("\n").Append("<BR>");
_txtret.Append("\n").Append("<BR>");
_txtret.Append(_main._loc._localize("txt_UserPass_err"));
 if (true) break;

case 20:
this.state = -1;
// Main receives the summary, and the progress dialog is closed only after that call has been
// queued.
Common.CallSubDelayed2(ba,_main.getObject(),"UploadToeQSL_Fin",_txtret.ToString());
Common.LogImpl("0108331051","eQSL Upload Beendet",0);
_servicemodul._progdiagalt_off();
 if (true) break;
}
}
}
}
public static void  _upload_liste_fin(boolean _b) throws Exception{
}
public static String  _process_globals() throws Exception{
_fx = new JFX();
_eqsl_pw_1 = "";
_eqsl_user_1 = "";
_eqsl_pw_2 = "";
_eqsl_user_2 = "";
_successcounter = 0;
_dupcounter = 0;
_countqsos = 0;
_countmengeupload = 0;
_countuploaded = 0;
_adif_header = new List();
_liste_home = new List();
_liste_port = new List();
return "";
}
/**
 * Returns false when a line reports that the user and password do not match, or when parsing
 * throws; otherwise true, even if no record was added.
 */
public static boolean  _parsehtml(String _stext) throws Exception{
String[] _partsl1 = null;
String[] _partsl2 = null;
String[] _ltxt3 = null;
int _z = 0;
boolean _suc = false;
Common.LogImpl("0108527617","ParseHTML",0);
Common.LogImpl("0108527618",_stext,0);
_suc = __c.True;
try {
// split the server response into body lines
_partsl1 = anywheresoftware.b4a.keywords.Common.Regex.Split2("BODY>",Pattern.CASE_INSENSITIVE,_stext);
// CASE_INSENSITIVE makes the split ignore case, so "<BR>" and "<br>" both end a line. Each check below
// looks at every line.
_partsl2 = anywheresoftware.b4a.keywords.Common.Regex.Split2("br>",Pattern.CASE_INSENSITIVE,_partsl1[1]);
{
final int step8 = 1;
final int limit8 = _partsl2.length-1;
_z = 0 ;
for (;_z <= limit8 ;_z = _z + step8 ) {
// Each duplicate line counts once, so several rejected records in one reply add one each.
if (_partsl2[_z].toLowerCase().contains("bad record: duplicate")) { 
_dupcounter = _dupcounter+1;
 };
if (_partsl2[_z].toLowerCase().contains("records add")) { 
_ltxt3 = anywheresoftware.b4a.keywords.Common.Regex.Split2("out of",Pattern.CASE_INSENSITIVE,_partsl2[_z]);
// This takes the number in front of "out of". For example, "Result: 5 out of 7 records added" adds
// 5. A non-numeric value throws and lands in the catch: the count stays unchanged and the reply
// counts as failed.
_successcounter = (int) (_successcounter+Double.parseDouble(_ltxt3[0].toLowerCase().replace("result:","").trim()));
 };
if (_partsl2[_z].toLowerCase().contains("No match on eQSL_User/eQSL_Pswd".toLowerCase())) { 
_suc = __c.False;
 };
 }
};
 } 
       catch (Exception e) {
			ba.setLastException(e);
_suc = __c.False;
Common.LogImpl("0108527637","Fehler bei ParseHTML",0);
Common.LogImpl("0108527638",BA.ObjectToString(Common.LastException(ba)),0);
 };
Common.LogImpl("0108527641",BA.ObjectToString(_suc),0);
return _suc;
}
public static void  _uploadfile_fin(boolean _b) throws Exception{
}
/**
 * The outcome reaches the caller only through the Upload_liste_Fin event; the returned wrapper
 * completes with null.
 */
public static Common.ResumableSubWrapper  _upload_liste(anywheresoftware.b4a.objects.collections.List _adif_liste_ul,String _homeport) throws Exception{
ResumableSub_Upload_Liste rsub = new ResumableSub_Upload_Liste(null,_adif_liste_ul,_homeport);
rsub.resume(ba, null);
return AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
public static class ResumableSub_Upload_Liste extends BA.ResumableSub {
public ResumableSub_Upload_Liste(eqsl_upload parent,anywheresoftware.b4a.objects.collections.List _adif_liste_ul,String _homeport) {
this.parent = parent;
this.__adif_liste_ul = _adif_liste_ul;
this.__homeport = _homeport;
}
eqsl_upload parent;
anywheresoftware.b4a.objects.collections.List __adif_liste_ul;
String __homeport;
File.TextWriterWrapper _tw = null;
byte _sucb = 0;
int _maxqsos = 0;
int _z = 0;
String _txt_v = "";
String _txt = "";
boolean _suc = false;
int step9;
int limit9;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
Common.ReturnFromResumableSub(this, null);
return;

case 0:
this.state = 1;
Common.LogImpl("0108396545","Upload_Liste: "+__homeport+", "+BA.NumberToString(__adif_liste_ul.getSize()),0);
_tw = new File.TextWriterWrapper();
_sucb = 0;
// A chunk is sent when _countqsos exceeds 199, so every 200 records: a list of 450 uploads after
// record 200 and 400, then the last 50 in the final upload.
_maxqsos = 199;
if (true) break;

case 1:
this.state = 34;
// An empty list writes no file, sends nothing and counts as success.
if (__adif_liste_ul.getSize()>0) { 
this.state = 3;
}else {
this.state = 33;
}if (true) break;

case 3:
this.state = 4;
anywheresoftware.b4a.keywords.Common.File.Delete(anywheresoftware.b4a.keywords.Common.File.getDirTemp(),"UDXLog_eQSL_Upload_tmp.adi");
// A fresh file is opened and the header written first, so the chunk is a complete ADIF file on its
// own.
_tw.Initialize(anywheresoftware.b4a.keywords.Common.File.OpenOutput(anywheresoftware.b4a.keywords.Common.File.getDirTemp(),"UDXLog_eQSL_Upload_tmp.adi",anywheresoftware.b4a.keywords.Common.False).getObject());
_tw.WriteList(parent._adif_header);
parent._countqsos = 0;
if (true) break;

case 4:
this.state = 21;
step9 = 1;
limit9 = __adif_liste_ul.getSize()-1;
_z = 0 ;
this.state = 35;
if (true) break;

case 35:
this.state = 21;
if ((step9 > 0 && _z <= limit9) || (step9 < 0 && _z >= limit9)) this.state = 6;
if (true) break;

case 36:
this.state = 35;
_z = _z + step9 ;
if (true) break;

case 6:
this.state = 7;
_tw.WriteLine(BA.ObjectToString(__adif_liste_ul.Get(_z)));
parent._countqsos = parent._countqsos+1;
// Unlike _countqsos, this is never reset between lists, so the progress text runs across Home and
// Port together.
parent._countuploaded = parent._countuploaded+1;
if (true) break;

case 7:
this.state = 20;
// upload in chunks once more than MaxQSOs records are written
if (parent._countqsos>_maxqsos) { 
this.state = 9;
}if (true) break;

case 9:
this.state = 10;
// Closing flushes the chunk to disk before UploadFile reads the same file.
_tw.Close();
// For the first chunk of a 450-record run, _countuploaded is 200 and _countqsos 200, giving "QSO 0
// - 200/450".
_txt_v = BA.NumberToString(parent._countuploaded-parent._countqsos);
_txt = parent._main._loc._localize("txt_UpFile_eQSL")+"\n"+"QSO "+_txt_v+" - "+BA.NumberToString(parent._countuploaded)+"/"+BA.NumberToString(parent._countmengeupload);
Common.CallSubDelayed2(ba,parent._main.getObject(),"ProgDiagAlt_Change",_txt);
if (true) break;

case 10:
this.state = 15;
if ((__homeport).equals("Home")) { 
this.state = 12;
}else {
this.state = 14;
}if (true) break;

case 12:
this.state = 15;
Common.LogImpl("0108396573","4-Upload Home",0);
// The returned wrapper is not used; completion arrives through the uploadfile_fin event awaited in
// state 15.
_uploadfile(parent._eqsl_user_1,parent._eqsl_pw_1);
 if (true) break;

case 14:
this.state = 15;
Common.LogImpl("0108396576","5-Upload Port",0);
_uploadfile(parent._eqsl_user_2,parent._eqsl_pw_2);
 if (true) break;

case 15:
this.state = 16;
Common.WaitFor("uploadfile_fin", ba, this, null);
this.state = 37;
return;

case 16:
this.state = 19;
// A failed chunk sets _sucb and leaves the loop, so the remaining records are neither written nor
// uploaded and the final upload is skipped.
if (_suc==anywheresoftware.b4a.keywords.Common.False) { 
this.state = 18;
}if (true) break;

case 18:
this.state = 19;
_sucb = 1;
// leave the loop
this.state = 21;
if (true) break;

case 19:
this.state = 20;
// Opening with append false overwrites the chunk just sent, so the next chunk starts with only the
// header.
_tw.Initialize(anywheresoftware.b4a.keywords.Common.File.OpenOutput(anywheresoftware.b4a.keywords.Common.File.getDirTemp(),"UDXLog_eQSL_Upload_tmp.adi",anywheresoftware.b4a.keywords.Common.False).getObject());
_tw.WriteList(parent._adif_header);
// This is reset at the start of each list and after each chunk. The records still open when the
// loop ends, if any, go up in the final upload below.
parent._countqsos = 0;
 if (true) break;

case 20:
this.state = 36;
 if (true) break;

case 33:
this.state = 34;
_suc = __c.True;
 if (true) break;

case 34:
this.state = -1;
Common.LogImpl("0108396613","Upload Liste Suc: "+BA.ObjectToString(_suc),0);
// Resumes _eqsl_service_start, which waits on this event with _suc as result[0].
Common.CallSubDelayed2(ba,eqsl_upload.getObject(),"Upload_liste_Fin",_suc);
if (true) break;

case 37:
this.state = 16;
_suc = (Boolean) result[0];
 if (true) break;

case 38:
this.state = 31;
_suc = (Boolean) result[0];
 if (true) break;

case 21:
this.state = 22;
// Reached both when the loop ends and when a failed chunk breaks out, so the writer is always
// closed before the final check.
_tw.Close();
if (true) break;

case 22:
this.state = 31;
// When the list length is an exact multiple of 200, no records remain, the final upload is skipped
// and _suc keeps the last chunk's result.
if (_sucb==0 && parent._countqsos>0) { 
this.state = 24;
}if (true) break;

case 24:
this.state = 25;
_txt_v = BA.NumberToString(parent._countuploaded-parent._countqsos);
_txt = parent._main._loc._localize("txt_UpFile_eQSL")+"\n"+"QSO "+_txt_v+" - "+BA.NumberToString(parent._countuploaded)+"/"+BA.NumberToString(parent._countmengeupload);
Common.CallSubDelayed2(ba,parent._main.getObject(),"ProgDiagAlt_Change",_txt);
if (true) break;

case 25:
this.state = 30;
if ((__homeport).equals("Home")) { 
this.state = 27;
}else {
this.state = 29;
}if (true) break;

case 27:
this.state = 30;
Common.LogImpl("0108396601","6-Upload Home",0);
_uploadfile(parent._eqsl_user_1,parent._eqsl_pw_1);
 if (true) break;

case 29:
this.state = 30;
Common.LogImpl("0108396604","7-Upload Port",0);
_uploadfile(parent._eqsl_user_2,parent._eqsl_pw_2);
 if (true) break;

case 30:
this.state = 31;
Common.WaitFor("uploadfile_fin", ba, this, null);
this.state = 38;
return;

case 31:
this.state = 34;
 if (true) break;
}
}
}
}
public static void  _jobdone(httpjob _j) throws Exception{
}
/**
 * Posts the current temp ADIF file under the given user and password and reports the parsed result
 * through UploadFile_Fin.
 */
public static Common.ResumableSubWrapper  _uploadfile(String _user,String _pw) throws Exception{
ResumableSub_UploadFile rsub = new ResumableSub_UploadFile(null,_user,_pw);
rsub.resume(ba, null);
return AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
public static class ResumableSub_UploadFile extends BA.ResumableSub {
public ResumableSub_UploadFile(eqsl_upload parent,String _user,String _pw) {
this.parent = parent;
this.__user = _user;
this.__pw = _pw;
}
eqsl_upload parent;
String __user;
String __pw;
httpjob _h_eqsl = null;
httpjob._multipartfiledata _fd = null;
boolean _sucret = false;
Map _nv = null;
String _sresult = "";

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
Common.ReturnFromResumableSub(this, null);
return;

case 0:
this.state = 1;
Common.LogImpl("0108462081","Upload eQSL File",0);
_h_eqsl = new httpjob();
_fd = new httpjob._multipartfiledata();
_sucret = __c.False;
_fd.Initialize();
_fd.Dir = anywheresoftware.b4a.keywords.Common.File.getDirTemp();
_fd.FileName = "UDXLog_eQSL_Upload_tmp.adi";
// The file part is sent under the form field "Filename", while the FILE value carries the same
// name as plain text.
_fd.KeyName = "Filename";
_fd.ContentType = "application/octet-stream";
_nv = new Map();
_nv.Initialize();
_nv.Put("EQSL_USER",__user);
_nv.Put("EQSL_PSWD",__pw);
_nv.Put("FILE","UDXLog_eQSL_Upload_tmp.adi");
_nv.Put("SUBMIT","Upload It");
_h_eqsl._initialize(ba,"",eqsl_upload.getObject());
_h_eqsl._postmultipart("https://www.eQSL.cc/qslcard/ImportADIF.cfm",_nv,__c.ArrayToList(new Object[]{_fd}));
// The timeout is set on the request that _postmultipart has just built: 120000 ms, so two minutes
// per chunk.
_h_eqsl._getrequest().setTimeout(120000);
// The job is passed as sender filter, so only this job's JobDone resumes this sub.
Common.WaitFor("jobdone", ba, this, _h_eqsl);
this.state = 7;
return;
case 7:
this.state = 1;
_h_eqsl = (httpjob) result[0];
if (true) break;

case 1:
this.state = 6;
// Only a successful request is parsed; a failed one logs its error message and reports false.
if (_h_eqsl._success) { 
this.state = 3;
}else {
this.state = 5;
}if (true) break;

case 3:
this.state = 6;
_sresult = _h_eqsl._getstring();
_sucret = parent._parsehtml(_sresult);
 if (true) break;

case 5:
this.state = 6;
_sucret = __c.False;
Common.LogImpl("0108462110",_h_eqsl._errormessage,0);
 if (true) break;

case 6:
this.state = -1;
Common.LogImpl("0108462113","Upload File Fin: "+BA.ObjectToString(_sucret),0);
// The job is released before the Fin event is raised, after its string has already been read.
_h_eqsl._release();
Common.CallSubDelayed2(ba,eqsl_upload.getObject(),"UploadFile_Fin",_sucret);
if (true) break;
}
}
}
}
}
