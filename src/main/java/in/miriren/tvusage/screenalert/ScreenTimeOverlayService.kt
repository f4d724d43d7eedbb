package `in`.miriren.tvusage.screenalert

/**
ScreenTimeOverlayService and UsageHoursOverlayService are just identifiers
 most of the implementation is present in base class
 **/
class ScreenTimeOverlayService : ScreenAlertOverlayService()
