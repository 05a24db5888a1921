/*
 * Shows notification messages in an expandable list where each message is one group with exactly
 * one child. The group row parses the message's JSON content for title and text, and shows a
 * relative age plus read or unread styling. The child row shows the full detail with an absolute
 * time and an optional action button. Pressing that button marks the message Opened through the
 * application's user control and, when a view type is set, broadcasts an intent naming the view
 * and URL to switch to. The inflater is not created here, so setInflater must be called before the
 * list asks for any row.
 */
package app.adapters;

import solredor.JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import solredor.JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ResourceUtils;

import solredor.Jumblo.R;
import solredor.MobileVoip.enums.PushNotificationViewType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import shared.MobileVoip.MobileApplication;

import logging.Logger;

public class NotiboxAdapter extends BaseExpandableListAdapter {

	/**
	 * Holds NotiboxMessage objects. The group position is the index into this list, and both row
	 * kinds and the click handler read it directly.
	 */
	public ArrayList messages;
	public LayoutInflater inflater;
	MobileApplication application;	
		
	/**
	 * The value goes straight to Date, which reads it as milliseconds since the epoch. It is
	 * formatted as day/month hour:minute in the device's default time zone.
	 */
	private String formatTimestamp(long timeStamp) {
		Date date = new Date(timeStamp);
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM HH:mm");
		String timeAsString = formatter.format(date);
		Logger.debug("NOTIBOXADAPTER", "Epoch seconds: " + timeStamp + ", formated: " + timeAsString);
		return timeAsString;
	}
	
	/**
	 * Turns a timestamp into a short age label. For example, 1,700,000,000 is below the bound, so
	 * it becomes 1,700,000,000,000 ms. If that is 5,400,000 ms before now, 5,400,000 / 3,600,000 =
	 * 1 gives "1h ago". Ages of 24 to 48 hours give "yesterday", and 72 hours gives "3d ago".
	 */
	private String relativeTime(long epoch)
	{
		// values below this bound are taken as seconds and converted to milliseconds
		if( epoch < 1000000000000L )
		{
			epoch*=1000;
		}
		long now = System.currentTimeMillis();
		long diff = now - epoch;
		// Future or non-positive times yield an empty label instead of a negative age; in that
		// case the diff computed above is not used.
		if(epoch > now || epoch <= 0) {
			return "";
		}
    	if (diff < 60 * 1000) {
    		// 59 sec
        	return "just now";
    	}
    	else if (diff < 60 * 60 * 1000) {
        	return diff / (60 * 1000) + "m ago";
    	} 
    	else if (diff < 24 * 60 * 60 * 1000) {
        	return diff / (60 * 60 * 1000) + "h ago";
    	} 
    	else if (diff < 48 * 60 * 60 * 1000) {
        	return "yesterday";
    	}
    	else {
        	return diff / (24 * 60 * 60 * 1000) + "d ago";
    	}
	}	
	
	public NotiboxAdapter(MobileApplication application, int resource_id, ArrayList array) {
		this.messages = array;
		this.application = application;
	}

	/**
	 * Must run before the list draws rows, since both getGroupView and getChildView inflate
	 * through this field.
	 */
	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Each group has a single child, so the child is the group's own message and childPosition
		// is ignored.
		return messages.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Packs the view type and URL as extras on a broadcast intent sent through the application;
	 * the receiver decides what to show.
	 */
	private void openAction(String startView, String url)
	{

		Logger.debug("NOTIBOXADAPTER", "[" + this.getClass().getName() + "] > openAction() -> viewtype: " + startView + ", url: " + url);

		Intent pushActionIntent = new Intent("MobibleVoipApplication_Broadcast_Switch_to_View");
		pushActionIntent.putExtra("Url", url);
		pushActionIntent.putExtra("ViewType", startView);

		application.sendBroadcast(pushActionIntent);					

	}		
	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		JSONObject jsonObject = null;
		View childView = null;
		
		// get row item
		NotiboxMessage message = (NotiboxMessage) messages.get(groupPosition);

		// check if convertView exists
		if (convertView == null) 
		{
			// get new view from inflater
			childView = inflater.inflate(R.layout.listview_row_notibox_item_detail, null);
		}
		else
		{
			childView = convertView;
		}
		
		// If the content is not valid JSON, the view is returned at this point, before any field
		// is set or the tag is updated.
		try
		{
			jsonObject = new JSONObject(message.m_MessageContent);
			Logger.debug("My App", "[NotiboxAdapter::getChildView] > group: " + groupPosition + ", child: " + childPosition + ", content: " + jsonObject.toString().replace("%","%%"));
		}
		catch (Throwable tx)
		{
			Logger.error("My App", "Could not parse malformed JSON: \"" + jsonObject + "\"");
			return childView;
		}

		// pass message to the detail view
		childView.setTag(message);

		// get data
		String viewtype = "";
		String title = "";
		String text = "";
		String url = "";
		String buttonText = "";

		TextView tv_title=childView.findViewById(R.id.tvTitle);  				
		TextView tv_time=childView.findViewById(R.id.tvTime);
		TextView tv_content=childView.findViewById(R.id.tvContent);
		TextView tv_rowindex=childView.findViewById(R.id.tvRowIndex);
		TextView tv_viewtype=childView.findViewById(R.id.tvViewtype);
		TextView tv_url=childView.findViewById(R.id.tvUrl);		
		Button bt_action=childView.findViewById(R.id.btAction);		
		TextView tv_notibox_list_empty = childView.findViewById(R.id.empty_notification_list);
		
		TextView tv_status_id=childView.findViewById(R.id.tvStatusId);
		
		
		long timestamp = message.m_MessageStatusCreatedTimestamp;
		
		// getString throws when "content" is missing, which jumps to the catch and skips all the
		// setting below, button setup included. The other keys use optString and fall back to an
		// empty string.
		try 
		{
			viewtype = jsonObject.optString("viewtype");
			title = jsonObject.optString("title");
			text =  jsonObject.getString("content");
			url = jsonObject.optString("url");
			buttonText = jsonObject.optString("buttontext");			
						
			// Messages without a title fall back to their "subject" key.
			if ((title == null) || title.isEmpty())  
				title = jsonObject.optString("subject");

			tv_viewtype.setText(viewtype);
			tv_title.setText(title);
			tv_time.setText(formatTimestamp(timestamp));	
			tv_content.setText(text);
			tv_url.setText(url);			
			// the row index is kept in the view so the click handler can find its message
			tv_rowindex.setText(String.format(Locale.US, "%d", groupPosition));
												
			if(bt_action!=null)
			{
				bt_action.setBackground(ResourceUtils.getDrawable(this.application, R.drawable.custom_btn));
				
				// The button shows only when viewtype is a number above zero that differs from the
				// Notibox type's numeric value. An empty string, zero or the Notibox type hide it,
				// but keep its space because INVISIBLE is used.
				if((viewtype!=null) && (!viewtype.isEmpty()) && Integer.parseInt(viewtype) > 0 && (Integer.parseInt(viewtype) != PushNotificationViewType.Notibox.getNumericType()))
				{
					bt_action.setVisibility(View.VISIBLE);
					bt_action.setText(buttonText);
				}
				else
				{
					bt_action.setVisibility(View.INVISIBLE);
				}				
				// A new listener replaces the old one on every bind. It reads the view type and
				// row index back from this row's text views at click time, so it acts on whatever
				// message the row was last bound to.
				bt_action.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) 
					{
						// get the row the clicked button is in
						String requestId = tv_viewtype.getText().toString();
						int position = Integer.parseInt(tv_rowindex.getText().toString());
						if(messages.size()>0)
						{
							NotiboxMessage clickedMessage = (NotiboxMessage) messages.get(position);	
							Logger.debug("NOTIBOXADAPTER", "[" + this.getClass().getName() + "] > onClick() -> row index: " + position + ", messageStatusId: " + clickedMessage.m_MessageSatusID);
													
							// The message is marked Opened before any view switch, even when there
							// is no view type to open.
							application.userControl.updateMessageStatus(clickedMessage, IUserAccount.OutboxStatus.Opened);

							if((requestId!=null) && (!requestId .isEmpty()))
							{
								openAction(requestId, tv_url.getText().toString());								
							}							
						}
					}
				});  					

				// Both listed application types get the same content background; other types keep
				// the view's existing background.
				if (MobileApplication.instance.getApplicationType() == IConfigurationStorage.ApplicationType.YourDialer)
				{					
					childView.setBackgroundColor(ResourceUtils.getColor(this.application,R.color.PushContentBackgroundColor));
				}
				else if (MobileApplication.instance.getApplicationType() == IConfigurationStorage.ApplicationType.MobiCalls)
				{
					childView.setBackgroundColor(ResourceUtils.getColor(this.application,R.color.PushContentBackgroundColor));
				}
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();			
		}
		
		return childView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Fixed at one child per message, the detail row.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return messages.get(groupPosition); 
	}

	@Override
	public int getGroupCount() {
		return messages.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
	{
		if (convertView==null)
		{		
			convertView = inflater.inflate(R.layout.listview_row_notibox_item, null);
		}
		
		// With an empty list, the freshly inflated or recycled view is returned unfilled.
		if (messages.size() == 0) {
			// Return empty view holder
			return convertView;
		}
		// get row item
		NotiboxMessage message = (NotiboxMessage) messages.get(groupPosition);
		JSONObject jsonObject =  null;
		
		try
		{
			jsonObject = new JSONObject(message.m_MessageContent);
		}
		catch (Throwable tx)
		{
			Logger.debug("NOTIBOXADAPTER", "Could not parse malformed JSON: \"" + message.m_MessageContent + "\"");
			// A recycled row is cleared and untagged, as a new row is, so it neither shows nor
			// removes the message drawn in it before.
			convertView.setTag(null);
			((TextView) convertView.findViewById(R.id.push_message_title)).setText("");
			((TextView) convertView.findViewById(R.id.push_message_short)).setText("");
			((TextView) convertView.findViewById(R.id.push_time)).setText("");
			return convertView;
		}
		
		// pass message to the detail view
		convertView.setTag(message);

		// initialize view components
		TextView pushMsgTitle, pushMsgContent, pushMsgTime;
		ImageView notificationIcon;
		ImageView pushMsgIcon;
		
		pushMsgTitle 	= convertView.findViewById(R.id.push_message_title);
		pushMsgContent 	= convertView.findViewById(R.id.push_message_short);
		pushMsgTime 	= convertView.findViewById(R.id.push_time);
		notificationIcon 	= convertView.findViewById(R.id.notification_icon);
		
		pushMsgIcon  = convertView.findViewById(R.id.push_message_logo);
		
		
		// The stored outbox status drives the styling below.
		IUserAccount.OutboxStatus status = IUserAccount.OutboxStatus.parse(message.m_OutboxStatus);
		
		String viewtype = "";
		String title = "";
		String content = "";

		
		long timestamp = message.m_MessageStatusCreatedTimestamp;
		
		try {
			viewtype = jsonObject.optString("viewtype");
			title = jsonObject.optString("title");
			content =  jsonObject.getString("content");
						
			if ((title == null) || title.isEmpty())  
				title = jsonObject.optString("subject");

			pushMsgTitle.setText(title);
			pushMsgContent.setText(content);
			

			pushMsgTime.setText(relativeTime(timestamp));				
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Unread and New show the notification dot and a blue icon background. Any other status
		// hides the dot and dims the icon, title, content and time.
		switch (status) {
		case Unread:
		case New:
			// View is not yet read, display icon
			notificationIcon.setVisibility(View.VISIBLE);
			pushMsgIcon.setBackground(ResourceUtils.getDrawable(this.application, R.drawable.rounded_image_bg_blue));
			pushMsgTitle.setTextColor(ResourceUtils.getColor(this.application, R.color.ContentText));
			break;
		default:
			notificationIcon.setVisibility(View.INVISIBLE);
			
			// View has been opened or something went wrong otherwise, display grayed icon.
			pushMsgIcon.setBackground(ResourceUtils.getDrawable(this.application, R.drawable.rounded_image_bg_grey));
			pushMsgTitle.setTextColor(ResourceUtils.getColor(this.application, R.color.ContentSubText));
			pushMsgContent.setTextColor(ResourceUtils.getColor(this.application, R.color.ContentSubText));
			pushMsgTime.setTextColor(ResourceUtils.getColor(this.application, R.color.ContentSubText));
			break;
			
				
		}
		
		// highlight selected list item
		if (isExpanded) {
			convertView.setBackgroundColor(ResourceUtils.getColor(this.application, R.color.ListRowSelected));
			notificationIcon.setVisibility(View.INVISIBLE);
			pushMsgIcon.setBackground(ResourceUtils.getDrawable(this.application, R.drawable.rounded_image_bg_grey));
			pushMsgTitle.setTextColor(ResourceUtils.getColor(this.application, R.color.ContentSubText));
			pushMsgContent.setTextColor(ResourceUtils.getColor(this.application, R.color.ContentSubText));
			pushMsgTime.setTextColor(ResourceUtils.getColor(this.application, R.color.ContentSubText));
		}
		else if (message.m_bSelected == true || convertView.isSelected() == true)
		{
			convertView.setBackgroundColor(ResourceUtils.getColor(this.application, R.color.ListRowSelected));
		} else {
			convertView.setBackgroundColor(ResourceUtils.getColor(this.application, R.color.ListRowBackground));
		}
			
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		
		// Ids are plain positions, so they do not stay tied to a message when the list changes.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		
		// Child rows are not selectable; their only action goes through the button's click
		// listener.
		return false;
	}
}
