/*
 * Plain holder for one account list entry: an id, title, detail, address, action, image, status,
 * status detail and a list of actions.
 */
package com.mitetro.Beans;

public class AccountItems {

    /**
     * These strings start empty rather than null, so equals comparisons on them need no null check
     * until a setter stores null. Address and Actions have no default and start null.
     */
    private String Id = "";
    private String Title = "";
    private String Detail = "";
    private String Address;
    private String Action = "";
    private String Image = "";
    private String Status = "";
    private String[] Actions;
    private String StatusDetail = "";

    public void setId(String data){
        Id = data;
    }

    public void setTitle(String data){
        Title = data;
    }

    public void setDetail(String data){
        Detail = data;
    }

    public void setAction(String data){
        Action = data;
    }

    public void setImage(String data){
        Image = data;
    }

    public void setStatus(String data){
        Status = data;
    }

    public String getId(){
        return Id;
    }

    public String getTitle(){
        return Title;
    }

    public String getDetail(){
        return Detail;
    }

    public String getAction(){
        return Action;
    }

    public String getImage(){
        return Image;
    }

    public String getStatus(){
        return Status;
    }

    public String[] getActions() {return Actions;}

    public void setActions(String[] actions) { Actions = actions; }

    public void setStatusDetail(String statusDetail) {StatusDetail = statusDetail;}

    public String getStatusDetail() {
        return StatusDetail;
    }

    public void setAddress(String address){
        Address = address;
    }

    public String getAddress(){
        return  Address;
    }

}
