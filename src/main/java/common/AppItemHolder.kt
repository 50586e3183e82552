package common

import androidx.lifecycle.MutableLiveData
import model.AppItem

/** The apps that the clean-now screen will clean. */
class AppItemHolder : MutableLiveData<List<AppItem>>()
