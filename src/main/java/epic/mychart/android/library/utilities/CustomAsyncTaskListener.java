package epic.mychart.android.library.utilities;

import epic.mychart.android.library.customobjects.CustomObject;

public interface CustomAsyncTaskListener<T> {
    void onTaskComplete(T result);

    void onTaskFailed(CustomObject info);
}
