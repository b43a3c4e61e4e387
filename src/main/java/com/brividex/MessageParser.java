/*
 * Turns JSON text from the device into data with json-simple. parseHeader and parsePoints are
 * static helpers that return a three-int header and a PointTable. parseMessage reads a scan result
 * and asks signalWavePanel for an interval table of the kind chosen by ID. It then tells
 * settingsPanel the scan is done, copies the ANG and ST arrays into that table and keeps the raw
 * JSON for that ID. Once started, the timer's first tick stops it and shows a restore-default
 * notice.
 */
package com.brividex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public final class MessageParser implements ActionListener {
    /* ***************************************** */
    /*               INSTANCE DATA               */
    /* ***************************************** */
    app mainApp;
    Timer timer;
    /**
     * Holds the last raw message for each scan ID; each matching parseMessage call overwrites it.
     */
    String lastCmd0Json, lastCmd2Json, lastCmd1Json;
    
    /* **************************************************** */
    /*                       CONSTRUCTORS                   */
    /* **************************************************** */
    public MessageParser(app mainApp){
        this.mainApp = mainApp;
        timer = new Timer(20,this);
    }

    /* ************************************* */
    /*             INSTANCE DATA             */
    /* ************************************* */
    private int RX_MSG_CRANK_TYPE0, RX_MSG_CRANK_TYPE1, RX_MSG_CRANK_TYPE2;
       
    {
        // These equal the ID values 0, 1 and 2 that parseMessage compares against.
        RX_MSG_CRANK_TYPE0 = 0;
        RX_MSG_CRANK_TYPE1 = 1;
        RX_MSG_CRANK_TYPE2 = 2;
    }


    /* **************************************************** */
    /*                       CLASS and INSTANCE METHODS     */
    /* **************************************************** */        
    public static int[] parseHeader(String json) {
    	int cmdId=0, mcnt=0, ack = 0;
        JSONParser parser = new JSONParser();
        
        // Slots are [0] CMDID, [1] ACK, [2] MCNT; on a ParseException the array comes back all
        // zeros, since parsing fails before any slot is set.
        int[] headData = new int[3];
        
        try {
            JSONObject obj = (JSONObject) parser.parse(json);
            // Only ParseException is caught; if a key is missing, unboxing the null Long throws
            // NullPointerException to the caller.
            cmdId = ((Long) obj.get("CMDID")).intValue();
            headData[0] = cmdId;
            ack = ((Long) obj.get("ACK")).intValue();
            headData[1] = ack;
   			mcnt = ((Long) obj.get("MCNT")).intValue();
            headData[2] = mcnt;
  
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        
		return headData;
	}

    
    /**
     * The returned table has count rows of two values each.
     */
    public static PointTable parsePoints(String json) {
		JSONParser parser = new JSONParser();
        PointTable sData = new PointTable();
        
        try {
               	
        		JSONObject obj = (JSONObject) parser.parse(json);
        		int points = ((Long) obj.get("POI")).intValue();
                sData.count=points;
                long[][] pt = new long[points][2];
                sData.table = pt;
                System.out.println("Points umber ="+ points );
        		// AR carries a JSON array encoded as a string, so it is parsed a second time, and
        		// each element is re-parsed from its text as a two-number array; POI 2 with AR
        		// "[[10,1],[20,0]]" gives table {{10,1},{20,0}}.
        		JSONArray arr = (JSONArray)parser.parse((String) obj.get("AR"));
                // POI must not exceed the array's length, or arr.get throws
                // IndexOutOfBoundsException, which is not caught here.
                for (int i=0; i<points; i++)
                {
                	System.out.print("P["+i+"]="+arr.get(i));
                	JSONArray ox = (JSONArray)parser.parse(arr.get(i).toString());
                	System.out.println("[0] ="+ox.get(0) + "[1] ="+ox.get(1));
                	pt[i][0]= ((Long) ox.get(0)).intValue();
                	pt[i][1]= ((Long) ox.get(1)).intValue();

                }

            } catch (ParseException ex) {
                ex.printStackTrace();
                // On failure count is zeroed, but table may already refer to a partly filled
                // array.
                sData.count = 0; // brak poprawnych punktow
            }

		return sData;
	}


    public final int parseMessage(String json){
    	int msgState=0, msgCnt=0, cmdId=0, ang = 0, state = 0;
        String sAng, sState;
        IntervalTable ct = null;
        
        JSONParser parser = new JSONParser();
        
        try {
            JSONObject obj = (JSONObject) parser.parse(json);
            
            if (obj.containsKey("MSG")){
                // MSG is forced to 0 while statusBar reports no connection; without the key it
                // also stays 0.
                msgState = false == mainApp.statusBar.isConnected() ? 0 : ((Long) obj.get("MSG")).intValue();
            }
            cmdId = ((Long) obj.get("ID")).intValue();
            msgCnt = ((Long) obj.get("NUM")).intValue();
            if (cmdId == RX_MSG_CRANK_TYPE0){
                ct = mainApp.signalWavePanel.createCrankType1(msgCnt);
                mainApp.settingsPanel.onCamScanDone(1,msgCnt,msgState != 0);
                // save Json
                lastCmd0Json = json;
            }
            
            if (cmdId == RX_MSG_CRANK_TYPE1){
                ct = mainApp.signalWavePanel.createCrankType0(msgCnt);
                // For ID 1 the count passed on is halved, so NUM 60 reports 30.
                mainApp.settingsPanel.onCrankScanDone(msgCnt/2,msgState != 0);
                // save Json
                lastCmd1Json = json;
            }
            
            if (cmdId == RX_MSG_CRANK_TYPE2){
                ct = mainApp.signalWavePanel.createCrankType2(msgCnt);
                mainApp.settingsPanel.onCamScanDone(2,msgCnt,msgState != 0);
                //save Json
                lastCmd2Json = json;
           }
          
            // parse angles and state, create table
             
            sAng = (String) obj.get("ANG");
            // ANG and ST are JSON arrays sent as strings, so each is parsed again below.
            sState = (String) obj.get("ST");
            JSONArray arr = (JSONArray)parser.parse(sAng);
            for (int i=0; i<msgCnt; i++)
            {
            	ang = ((Long) arr.get(i)).intValue();
            	// Values at or beyond ct.rowCount are read but dropped; NUM 3 with ANG
            	// "[0,120,240]" and ST "[1,0,1]" fills rows {0,1}, {120,0}, {240,1}.
            	if(i<ct.rowCount) ct.entries[i][0] = ang;
            }
            arr = (JSONArray)parser.parse(sState);
            for (int i=0; i<msgCnt; i++)
            {
            	state = ((Long) arr.get(i)).intValue();
            	if(i<ct.rowCount) ct.entries[i][1] = state;
            }
            
            System.out.println("ID="+cmdId+" ToothNum="+msgCnt+" Ang="+sAng+" State="+sState);
            
        } catch (ParseException ex) {
            ex.printStackTrace();
            msgState = 0;
        }

        // Returns the MSG flag, which is 0 when not connected, when the key is absent, or when the
        // text did not parse.
        return msgState;
    } 

    @Override
    public final void actionPerformed(ActionEvent ev) {
        if(ev.getSource() == this.timer){
            // Stopping before the dialog makes the notice appear once per start of the timer.
            timer.stop();
            JOptionPane.showMessageDialog(this.mainApp.frame,this.mainApp.translate("RxMsgParser.Msg_RestoreDefault"));
        }
    }
}
