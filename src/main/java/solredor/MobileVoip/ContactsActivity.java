/*
 * Lists contacts that have both a name and a number, sorted by name, from a managed cursor built
 * on CManagedContactQuery's URI and column names; tapping a row stores its number in CKernel and
 * switches to the numpad tab.
 */
package solredor.MobileVoip;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import solredor.Jumblo.R;

public class ContactsActivity extends Activity{
	
	private ListView lv;
	public static ContactsActivity instance = null;
	
	public void onCreate(Bundle savedInstanceState) {
		instance = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_contacts);
		CManagedContactQuery cMCQInstance = CManagedContactQuery.getInstance();
		// The where clause drops rows whose name or number column is empty.
		String sWhereClause = cMCQInstance.getName() + " != '' and " + 
							  cMCQInstance.getNumber() + " != ''";
		Cursor c = managedQuery(cMCQInstance.getUri(),
								null,
								sWhereClause,
								null,
								cMCQInstance.getName() + " ASC");
		String columns[] = {cMCQInstance.getName(), 
				   cMCQInstance.getNumber()};
		int iTo[] = {R.id.TextViewName, R.id.TextViewNumber};
		
		SpecialCursorAdapter a = new SpecialCursorAdapter(this,
													 R.layout.row,
													 c,
													 columns,
													 iTo);
		
		lv = (ListView) findViewById(R.id.ListViewContactsList);
		lv.setAdapter(a);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The number is read from the row's displayed text view rather than from the
				// cursor.
				CKernel.getInstance().SetSelectedPhoneNumber(((TextView)view.findViewById(R.id.TextViewNumber)).getText().toString());
				CKernel.getInstance().ActivateNumpadTab();
			}
		});
	}
}
