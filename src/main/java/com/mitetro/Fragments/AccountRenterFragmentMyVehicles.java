/*
 * Lists the signed-in user's vehicles, fetched from the "/vehicles" endpoint. onViewCreated wires
 * up the list, the add button and pull-to-refresh. A pull, setMyCarsAll, setMyCarsFirst (when
 * nothing is loaded yet) and an OK result for request code 5 all run invokeWS_GetCars. On success,
 * each JSON item becomes a Cars bean and then an AccountItems row, and the rows replace
 * MyCarsValuesArr; addMyCarsData or initMyCarsData then puts a new adapter on the list.
 * appPreferences, created in onCreateView, supplies the bearer token, and MaterialProgressbar,
 * built in onViewCreated, is shown while each request runs.
 */
package com.mitetro.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.Activities.VehicleCrud;
import com.mitetro.Adapters.MyRenterAccountListItemAdapter;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.AccountItems;
import com.mitetro.Beans.Cars;
import com.mitetro.Beans.generic_response;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountRenterFragmentMyVehicles extends Fragment {
	private AppPreferences appPreferences;
	private ListView lstMyCars;
	private Button btnAddCar;
	SwipeRefreshLayout pullToRefresh;
	TextView emptyItem;

	/**
	 * Rows behind the list. A successful fetch and initMyCarsData both replace this with a new
	 * ArrayList, and a new adapter is built after each replacement.
	 */
	private ArrayList<AccountItems> MyCarsValuesArr = new ArrayList<AccountItems>();
	/**
	 * Null until the first response is handled. setMyCarsFirst treats null or zero items as "not
	 * loaded yet".
	 */
	MyRenterAccountListItemAdapter MyCarsAdapter;

	/**
	 * Modal, non-cancelable, indeterminate loading dialog. invokeWS_GetCars shows it, and each
	 * response handler dismisses it.
	 */
	MaterialDialog MaterialProgressbar;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Created here, before onViewCreated. invokeWS_GetCars reads the TOKEN value from it for
		// the Authorization header.
		appPreferences = new AppPreferences(this.getActivity());

		return inflater.inflate(R.layout.activity_account_renter_fragment_my_vehicle, container, false);


	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		FragmentPagerItem.getPosition(getArguments());

		MaterialProgressbar = new MaterialDialog.Builder(getActivity()).content(getString(R.string.loading_text)).cancelable(false).progress(true, 0).build();

		btnAddCar = (Button) view.findViewById(R.id.btnAddCar);

		lstMyCars = (ListView) view.findViewById(R.id.lstMyCars);

		emptyItem = (TextView) view.findViewById(R.id.list_empty_view);
		// With zero adapter items the ListView shows emptyItem instead. This is what
		// initMyCarsData produces on an empty or failed fetch.
		lstMyCars.setEmptyView(emptyItem);

		btnAddCar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ApplicationFleck) getActivity().getApplication()).sendMixPanelEvent("Add vehicle", "", "");

				Intent myIntent = new Intent(getActivity(),
						VehicleCrud.class);
				// Started through the activity with request code 5, so the result goes to the host
				// activity. The fragment's onActivityResult sees it only if the activity passes it
				// on.
				getActivity().startActivityForResult(myIntent, 5);
			}
		});

		pullToRefresh = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
		pullToRefresh.setColorSchemeResources(R.color.fleck_boton_alt_bg);

		pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The swipe spinner is cleared at once, because the modal dialog from
				// invokeWS_GetCars shows the loading state instead.
				pullToRefresh.setRefreshing(false);
				setMyCarsAll();
			}
		});

		lstMyCars.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Only allow pull-to-refresh when the list is scrolled to the very top
				int i = lstMyCars == null || lstMyCars.getChildCount() == 0 ? 0 : lstMyCars.getChildAt(0).getTop();
				// Example: first item at index 0 with top -20 (partly scrolled off) disables the
				// pull; top 0 enables it.
				pullToRefresh.setEnabled(firstVisibleItem == 0 && i >= 0);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/*****
	 * Reload the vehicle list when VehicleCrud returns successfully
	 *****/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case 5:
				if (resultCode == Activity.RESULT_OK) {
					// Reloads the whole list so a vehicle added or edited in VehicleCrud appears.
					setMyCarsAll();
				}
				break;

		}
	}

	public void setMyCarsAll() {
		invokeWS_GetCars();
	}

	public void setMyCarsFirst() {
		try {
			// Fetches only when nothing is loaded, so returning to the tab keeps existing rows.
			// setMyCarsAll always fetches. Any exception here is swallowed.
			if (MyCarsAdapter == null || (MyCarsAdapter != null && MyCarsAdapter.getCount() <= 0)) {
				invokeWS_GetCars();
			}
		} catch (Exception err) {
		}
	}

	public void invokeWS_GetCars() {
		try {
			// The try covers calls made before onViewCreated has built the dialog, when it is
			// still null.
			MaterialProgressbar.show();
		} catch (Exception err) {
		}

		AsyncHttpClient client = new AsyncHttpClient();
		// The same timestamp string goes into X-wstimestamp and, with a fixed suffix, into the MD5
		// of X-wskeyhash, so both headers must be built from this one value.
		String dateTimestamp = Utils.getTimestamp().toString();

		client.addHeader("X-wsclient", "ANDROID");
		client.addHeader("X-wsclientversion", "1.2.8");
		client.addHeader("X-wstimestamp", dateTimestamp);
		client.addHeader("X-wskeyhash", Utils.MD5(dateTimestamp + "YOUR_WS_KEY_SALT"));
		client.addHeader("X-wsapikey", "YOUR_WS_API_KEY");

		client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());

		// Up to 3 retries with 3000 ms between them, and a 60000 ms timeout for each attempt.
		client.setMaxRetriesAndTimeout(3, 3000);
		client.setTimeout(60000);
		client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
		// JsonHttpResponseHandler picks a callback by status and body type: onSuccess for a JSON
		// object, and one onFailure variant each for a JSON object, plain text and a JSON array
		// body.
		client.get(this.getString(R.string.ws_url_base) + "/vehicles",
				null, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						try {
							try {
								MaterialProgressbar.dismiss();
							} catch (Exception err) {
							}

							// A response can arrive after the fragment is detached. Skipping then
							// avoids getActivity and getResources calls without a host; the dialog
							// was already dismissed.
							if (isAdded()) {
								// A missing "_data" array throws JSONException. The catch below
								// dismisses the dialog and logs it, and the list keeps its old
								// rows.
								JSONArray MyVehiclesWS = response.getJSONArray("_data");

								int size = MyVehiclesWS.length();

								int in = 0;
								// A new list rather than appending, so a refresh never shows a
								// vehicle twice.
								MyCarsValuesArr = new ArrayList<>(size);

								for (int i = 0; i < size; i++) {
									in += 60;

									JSONObject VehicleWS = MyVehiclesWS.getJSONObject(i);

									final GsonBuilder builder = new GsonBuilder();
									final Gson gson = builder.create();
									// Each array element is turned back into text and parsed by
									// Gson into Cars.
									final Cars MyCarData = gson.fromJson(VehicleWS.toString(), Cars.class);

									final AccountItems temp = new AccountItems();
									// Plate becomes the row title, notes the detail line, and
									// vehicle type the status.
									temp.setId(MyCarData.getId());
									temp.setTitle(MyCarData.getPlate());
									temp.setDetail(MyCarData.getNotes());
									temp.setStatus(MyCarData.getType());


									// Only the first image's small URL is used, and only when it
									// is not blank; otherwise the row gets no image.
									if (MyCarData.getImages().length > 0) {
										if (!MyCarData.getImages()[0].getSmall().equals("")) {
											temp.setImage(MyCarData.getImages()[0].getSmall());
										}
									}

									MyCarsValuesArr.add(temp);
								}


								// Example: 3 vehicles goes to addMyCarsData; 0 goes to
								// initMyCarsData, which swaps in a fresh empty list so the empty
								// view shows.
								if (MyCarsValuesArr.size() > 0) {
									addMyCarsData();
								} else {
									initMyCarsData();
								}
							}
						} catch (JSONException err) {
							try {
								MaterialProgressbar.dismiss();
							} catch (Exception e) {
							}
							Utils.log("onSuccess Error: " + err.getMessage());
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
						// An error status with a JSON object body: the list is emptied, then the
						// body's message from generic_response shows in a snackbar that stays
						// until OK is tapped.
						super.onFailure(statusCode, headers, t, response);

						try {
							MaterialProgressbar.dismiss();
						} catch (Exception err) {
						}
						try {
							initMyCarsData();

							final GsonBuilder builder = new GsonBuilder();
							final Gson gson = builder.create();
							generic_response WSresponse = gson.fromJson(response.toString(), generic_response.class);


							SnackbarManager.show(
									Snackbar.with(getActivity()) // context
											.text(WSresponse.get_message()) // text to display
											.type(SnackbarType.MULTI_LINE)
											.actionLabel(getString(R.string.ok)) // action button label
											.duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE) // make it stay until tapped
											.actionListener(new ActionClickListener() {
												@Override
												public void onActionClicked(Snackbar snackbar) {
													snackbar.dismiss();
												}
											}), // action button's ActionClickListener
									getActivity()); // activity where it is displayed
						} catch (Exception err) {
							Utils.log("Error: " + err.toString());
						}

						// Outside the try, so a 401 always clears the stored session and closes
						// the host activity, even if the snackbar step failed.
						if (statusCode == 401) {
							appPreferences.logout();
							getActivity().finish();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable t) {
						// A plain-text or unparsable body: a generic server-error message shows,
						// and the list keeps its current rows.
						super.onFailure(statusCode, headers, responseString, t);
						try {
							MaterialProgressbar.dismiss();

							SnackbarManager.show(
									Snackbar.with(getActivity()) // context
											.text(getActivity().getString(R.string.internal_error_server)) // text to display
											.type(SnackbarType.MULTI_LINE)
											.actionLabel(getString(R.string.ok)) // action button label
											.duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE) // make it stay until tapped
											.actionListener(new ActionClickListener() {
												@Override
												public void onActionClicked(Snackbar snackbar) {
													snackbar.dismiss();
												}
											}), // action button's ActionClickListener
									getActivity()); // activity where it is displayed

						} catch (Exception err) {
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray response) {
						// A JSON array body on failure gets the same generic server-error message.
						super.onFailure(statusCode, headers, t, response);

						try {
							MaterialProgressbar.dismiss();

							SnackbarManager.show(
									Snackbar.with(getActivity()) // context
											.text(getActivity().getString(R.string.internal_error_server)) // text to display
											.type(SnackbarType.MULTI_LINE)
											.actionLabel(getString(R.string.ok)) // action button label
											.duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE) // make it stay until tapped
											.actionListener(new ActionClickListener() {
												@Override
												public void onActionClicked(Snackbar snackbar) {
													snackbar.dismiss();
												}
											}), // action button's ActionClickListener
									getActivity()); // activity where it is displayed

						} catch (Exception err) {
						}
					}
				});
	}

	public void addMyCarsData() {
		try {
			// Wraps the current MyCarsValuesArr. The "MyCars" argument is passed to the adapter as
			// given.
			MyCarsAdapter = new MyRenterAccountListItemAdapter(getActivity(), MyCarsValuesArr, getResources(), "MyCars");
			lstMyCars.setAdapter(MyCarsAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void initMyCarsData() {
		Utils.log("initMyCarsData");
		try {
			// Fresh empty list plus adapter, so the ListView falls back to emptyItem.
			MyCarsValuesArr = new ArrayList<AccountItems>();
			MyCarsAdapter = new MyRenterAccountListItemAdapter(getActivity(), MyCarsValuesArr, getResources(), "MyCars");
			lstMyCars.setAdapter(MyCarsAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
