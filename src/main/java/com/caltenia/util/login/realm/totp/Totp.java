/*
 * Plain data holder for one TOTP key record: its numeric id, identifier, optional description and
 * creation time as a Long. It has no field for the secret itself.
 */
package com.caltenia.util.login.realm.totp;

import com.caltenia.xplatform.JS;

@JS (files = {
        @JS.File(name="../tomcat/webapps/ims/js/util/login/realm/totp/Totp.js")
    })
public class Totp {
  public Integer id;
  public String identifier;
  public String description;
  public Long creationTime;
  public Totp () {
    
  }
  public Totp (Integer id, String identifier, String description, Long creationTime) {
    this.id = id;
    this.identifier = identifier;
    this.description = description;
    this.creationTime = creationTime;
  }
}
