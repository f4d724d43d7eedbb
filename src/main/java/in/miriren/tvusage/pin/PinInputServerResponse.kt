/*
 * Holds the four HTML pages that PinInputServer returns: the PIN form, an idle page with a refresh
 * button, and short success and failure pages. All four are built once when the object is
 * constructed. The two result pages embed the device's IP address from getDeviceIpAddress as it is
 * at that moment, so a later address change is not reflected. The pages share inline styles and an
 * icon, and the only script is an inline reload.
 */
package `in`.miriren.tvusage.pin

import android.content.Context
import `in`.miriren.tvusage.getDeviceIpAddress

class PinInputServerResponse(context: Context) {
    /**
     * The form posts a "pin" field, and PinInputServer checks any POST regardless of its path, so
     * the /unlock action path is never inspected. The four-digit limit set by maxlength and
     * pattern is enforced only by the browser; the server compares whatever string arrives.
     */
    val enterPinToUnlock = """<!DOCTYPE html>
<html>
<meta name="viewport" content="width=device-width, initial-scale=1.0">
<head>
<style>
body {
  background-color: #4A4A4A;
}
img {
  display: block;
  margin-left: auto;
  margin-right: auto;
}
.block {
    display: block;
    width: 45%;
    border: none;
    margin-right: auto;
    margin-left: auto;
    border-radius: 16px;
    background-color: #4CAF50;
    color: white;
    padding: 14px 28px;
    font-size: 16px;
    cursor: pointer;
    text-align: center;
}
.block:hover {
  background-color: #ddd;
  color: black;
}
.css-input {
     padding: 8px;
     width: 40%;
     display: block;
     margin-left: auto;
     margin-right: auto;
     text-align:center;
     margin-right: auto;
     margin-left: auto;
     font-size: 30px;
     border-width: 0px;
     border-color: #4EB052;
     background-color: #FFFFFF;
     color: #000000;
     border-style: solid;
     border-radius: 16px;
     box-shadow: 0px 0px 4px rgba(66,66,66,.75);
}
.css-input:focus {
    outline:none;
}
</style>
<title>TVUsage</title>
<link rel="shortcut icon" type="image/png" href="https://i.imgur.com/ZbnZ9S3.png"/>
</head>
<body>
<h1 style="text-align:center; color: #FFFFFF;">Enter pin</h1><br/>
<img src="https://i.imgur.com/g66bUOE.png" class="center" style="width:45%;"><br/>
<form action="/unlock" autocomplete="off" method="post">
    <input type="password" class="css-input" id="pin" name="pin" maxlength="4" pattern="\d{4}" required/><br/>
    <input type="submit" class="block" value="Unlock" >
</form>
</body>
</html>"""


    /**
     * Served while no callback is registered. The Refresh button reloads the same address through
     * history.go(0), so the page turns into the PIN form once a callback exists.
     */
    val noActionsAvailable = """<!DOCTYPE html>
<html>
<meta name="viewport" content="width=device-width, initial-scale=1.0">
<head>
<style>
body {
  background-color: #4A4A4A;
}
img {
  display: block;
  margin-left: auto;
  margin-right: auto;
}
.block {
    display: block;
    width: 45%;
    border: none;
    margin-right: auto;
    margin-left: auto;
    border-radius: 16px;
    background-color: #4CAF50;
    color: white;
    padding: 14px 28px;
    font-size: 16px;
    cursor: pointer;
    text-align: center;
}
.block:hover {
  background-color: #ddd;
  color: black;
}
</style>
    <title>TVUsage</title>
    <link rel="shortcut icon" type="image/png" href="https://i.imgur.com/ZbnZ9S3.png"/>
</head>
<body>
<h1 style="text-align:center; color: #FFFFFF;">TVUsage app</h1><br/>
<img src="https://i.imgur.com/g66bUOE.png" class="center" style="width:45%;"><br/>
<h3 style="text-align:center; color: #FFFFFF;">Nothing to do at the moment. Refresh when there is an action available to perform.</h3>
<form>
    <input type="button" class="block" onClick="history.go(0)" value="Refresh">
</form>
</body>
</html>      """
    /**
     * After one second the meta refresh loads port 8888 on the device, which returns the form or
     * the idle page depending on whether a callback is still registered. trimIndent removes the
     * shared leading whitespace, which the first two pages do not strip.
     */
    val pinUnlockSuccessful = """
        <!DOCTYPE html>
        <html>
        <meta name="viewport" content="width=device-width, initial-scale=1.0">
            <style type="text/css">
            * {
            margin: 0;
            padding: 0;
            }
            body {
            background-color: #4CAF50;
            }
            h1 {
            position: absolute;
            left: 50%;
            top: 50%;
            transform: translateX(-50%) translateY(-50%);
            text-align: center;
            font-family: Pacifico, Calibri;
            font-size: 3em;
            color: #FFFFFF;
            }
            
            </style>
        <head>
            <meta http-equiv="refresh" content="1; URL='http://${getDeviceIpAddress(context)}:8888'" />
            <title>TVUsage</title>
            <link rel="shortcut icon" type="image/png" href="https://i.imgur.com/ZbnZ9S3.png"/>
        </head>    
        <body> <h1>Success!</h1> </body>
        </html>
""".trimIndent()
    /**
     * Uses the same layout as the success page with a different background and text. It is
     * returned both for a wrong PIN and during a lockout, and its redirect brings back the form
     * for another try.
     */
    val pinUnlockFailed = """
        <!DOCTYPE html>
        <html>
        <meta name="viewport" content="width=device-width, initial-scale=1.0">
            <style type="text/css">
            * {
            margin: 0;
            padding: 0;
            }
            body {
            background-color: #F44336;
            }
            h1 {
            position: absolute;
            left: 50%;
            top: 50%;
            transform: translateX(-50%) translateY(-50%);
            text-align: center;
            font-family: Pacifico, Calibri;
            font-size: 3em;
            color: #FFFFFF;
            }
            
            </style>
        <head>
            <meta http-equiv="refresh" content="1; URL='http://${getDeviceIpAddress(context)}:8888'" />
            <title>TVUsage</title>
            <link rel="shortcut icon" type="image/png" href="https://i.imgur.com/ZbnZ9S3.png"/>
        </head>    
        <body> <h1>Incorrect pin!</h1> </body>
        </html>
""".trimIndent()
}
